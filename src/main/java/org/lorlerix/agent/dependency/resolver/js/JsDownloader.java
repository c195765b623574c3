package org.lorlerix.agent.dependency.resolver.js;

import java.io.File;
import java.net.Proxy;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.NpmPackageJson;
import org.lorlerix.agent.utils.downloader.Downloader;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Fills in the SHA-1 of npm packages from their "resolved" tarball URLs. Jobs are queued while a
 * tree is built and run together by runSha1ThreadCollection; a URL whose SHA-1 is known already
 * is not downloaded again.
 */
public class JsDownloader {

    private static final Logger logger = LoggerFactory.getLogger(JsDownloader.class);
    private static final int THREADS = 8;
    private static final JsDownloader instance = new JsDownloader();

    private final Map<String, String> discoveredSha1 = new ConcurrentHashMap<>();
    private final List<Sha1Job> sha1Jobs = new LinkedList<>();

    public static JsDownloader getInstance() {
        return instance;
    }

    public void addToDiscoveredSha1(String resolvedUrl, String sha1) {
        discoveredSha1.put(resolvedUrl, sha1);
    }

    public synchronized void addToSha1ThreadsCollection(DependencyInfo dependency, NpmPackageJson pkgWithResolvedNameVersion) {
        String resolved = pkgWithResolvedNameVersion.getResolved();
        if (StringUtils.isBlank(resolved)) {
            logger.debug("No resolved url for {}-{}", pkgWithResolvedNameVersion.getName(), pkgWithResolvedNameVersion.getVersion());
            return;
        }
        sha1Jobs.add(new Sha1Job(dependency, resolved));
    }

    /**
     * Runs every queued job and waits for all of them.
     */
    public void runSha1ThreadCollection() {
        List<Sha1Job> jobs;
        synchronized (this) {
            jobs = new LinkedList<>(sha1Jobs);
            sha1Jobs.clear();
        }
        if (jobs.isEmpty()) {
            return;
        }
        logger.debug("Calculating sha1 of {} npm packages", jobs.size());
        ExecutorService pool = Executors.newFixedThreadPool(THREADS);
        jobs.forEach(job -> pool.execute(job::run));
        pool.shutdown();
        try {
            pool.awaitTermination(1, TimeUnit.HOURS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private class Sha1Job {
        private final DependencyInfo dependency;
        private final String resolved;

        Sha1Job(DependencyInfo dependency, String resolved) {
            this.dependency = dependency;
            this.resolved = resolved;
        }

        void run() {
            String sha1 = discoveredSha1.get(resolved);
            if (sha1 == null) {
                Downloader downloader = new Downloader(dependency, resolved, Proxy.NO_PROXY);
                downloader.downloadResource();
                if (downloader.hasResourcePath()) {
                    downloader.resolveResourceHash(new File(downloader.getResourcePath()));
                    sha1 = dependency.getSha1();
                    if (sha1 != null) {
                        discoveredSha1.put(resolved, sha1);
                    }
                } else {
                    logger.debug("Failed to download {}", resolved);
                }
            }
            if (sha1 != null) {
                dependency.setSha1(sha1);
            }
        }
    }
}
