/*
 * Builds an npm dependency tree from the installed node_modules folder rather than from npm
 * output. Every package.json under node_modules becomes a DependencyInfo keyed by its folder path
 * relative to the project folder, and its children are resolved through JsUtils.findChildrenPaths.
 * When the hidden lock file exists in node_modules, its resolved URLs feed checksum lookups
 * through the JsDownloader before the tree is built. Two flags from the properties decide whether
 * dev dependencies count as direct and whether deduped repeats are pruned.
 */
package org.lorlerix.agent.dependency.resolver.js.npm;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.js.JsDownloader;
import org.lorlerix.agent.dependency.resolver.js.JsUtils;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.NpmLockJson;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.NpmPackageJson;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.PackageLockWorkspace;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.logger.LoggerFactory;

public class NpmFsCollector {

    private final Logger logger = LoggerFactory.getLogger(NpmFsCollector.class);

    public static final String HIDDEN_NPM7_JSON = ".package-lock.json";

    private final boolean includeDevDependencies;
    private final boolean removeDuplicateDependencies;
    private final JsDownloader downloader;

    /**
     * Both keys must hold Booleans: a missing key makes unboxing throw NullPointerException, and
     * another type throws ClassCastException.
     */
    public NpmFsCollector(Map<String, Object> properties, JsDownloader downloader) {
        includeDevDependencies = (Boolean) properties.get("npm.includeDevDependencies");
        removeDuplicateDependencies = (Boolean) properties.get("npm.removeDuplicateDependencies");
        this.downloader = downloader;
    }

    /**
     * Returns an empty list when package.json declares no direct dependencies, but the overload
     * returns null when node_modules is missing or the tree is empty, so callers must handle both.
     */
    public List<DependencyInfo> collectDependencies(String packageJson, String topFolder) {
        logger.debug("NpmFsCollector - collectDependencies - START - {}", packageJson);

        File packageJsonFile = new File(packageJson);
        Set<String> directs = JsUtils.retrieveDirectDependencies(packageJsonFile, includeDevDependencies);
        if (directs.isEmpty()) {
            logger.debug("NpmFsCollector - collectDependencies - END - no dependencies found in {}", packageJson);
            return Collections.emptyList();
        }
        List<DependencyInfo> tree = collectDependencies(directs, packageJson, topFolder);

        logger.debug("NpmFsCollector - collectDependencies - END - {}", tree != null);
        return tree;
    }

    /**
     * The directs must use the same relative "node_modules/<name>" form as the map keys built
     * below.
     */
    public List<DependencyInfo> collectDependencies(Set<String> directs, String depFile, String topFolder) {
        logger.debug("NpmFsCollector - collectDependencies - START - {}", topFolder);
        if (!Files.exists(Paths.get(topFolder, "node_modules"))) {
            logger.debug("Could not find \"node_modules\" folder.");
            return null;
        }

        Map<String, DependencyInfo> dependencyInfos = new HashMap<>();
        Map<String, Set<String>> dependencyToChildren = new HashMap<>();
        String[] nodeJsons = lookForNodeJsons(topFolder);

        // Each entry is relative to topFolder, for example
        // node_modules/a/node_modules/b/package.json, and its parent folder becomes the map key.
        for (String nodeJson : nodeJsons) {
            File jsonFullPath = new File(topFolder, nodeJson);
            NpmPackageJson parsedJson = JsUtils.parsePackageJson(jsonFullPath);
            if (parsedJson == null || !parsedJson.isValid()) {
                continue;
            }

            File jsonFile = new File(nodeJson);
            String dependencyPath = jsonFile.getParent();
            DependencyInfo dependency = JsUtils.createDependencyInfo(parsedJson, jsonFullPath);
            dependency.setDependencyFile(depFile);

            dependencyInfos.put(dependencyPath, dependency);
            Set<String> childrenPaths = JsUtils.findChildrenPaths(topFolder, parsedJson, dependencyPath);
            dependencyToChildren.put(dependencyPath, childrenPaths);
        }

        // This runs after the whole map is filled because enrichSha1Npm7 walks every collected
        // dependency; running the thread collection here makes the queued checksum lookups run
        // before the tree is returned.
        Path hiddenJson = Paths.get(topFolder, "node_modules", HIDDEN_NPM7_JSON);
        if (Files.exists(hiddenJson)) {
            Map<String, String> keyToResolved = prepareDataForSha1Extraction(hiddenJson);
            JsUtils.enrichSha1Npm7(dependencyInfos, keyToResolved, downloader);
            downloader.runSha1ThreadCollection();
        }

        Collection<DependencyInfo> dependencies = DependencyInfoUtils.buildHierarchyTreeDeduped(directs, dependencyToChildren, dependencyInfos);
        // Pruning works on the finished tree and removes deduped entries at every depth.
        if (removeDuplicateDependencies) {
            JsUtils.removeDeduped(dependencies);
        }

        if (dependencies.isEmpty()) {
            logger.debug("NpmFsCollector - collectDependencies - End, Empty Dependencies");
            return null;
        }

        logger.debug("NpmFsCollector - collectDependencies - End, success");

        return new LinkedList<>(dependencies);
    }

    /**
     * Lock keys are normalized with Paths.get so their separators match the dependency keys on
     * each platform. A null resolved value becomes "" because Collectors.toMap rejects null
     * values, and two keys that normalize alike make toMap throw IllegalStateException.
     */
    private Map<String, String> prepareDataForSha1Extraction(Path hiddenJson) {
        Map<String, String> result = new HashMap<>();
        NpmLockJson npmLockJson = FilesUtils.mapFileToClass(hiddenJson.toFile(), NpmLockJson.class);
        Map<String, PackageLockWorkspace> packages = npmLockJson != null ? npmLockJson.getPackages() : null;
        if (packages != null) {
            result = packages.entrySet()
                    .stream()
                    .collect(Collectors.toMap(entry -> Paths.get(entry.getKey()).toString(), entry -> {
                        String resolved = entry.getValue().getResolved();
                        if (resolved == null) {
                            resolved = "";
                        }
                        return resolved;
                    }));
        }

        return result;
    }

    /**
     * Paths come back relative to topFolder, which collectDependencies joins back to read each
     * file.
     */
    private String[] lookForNodeJsons(String topFolder) {
        FilesScanner fs = new FilesScanner();
        String[] includes = {"**/node_modules/**/package.json"};

        return fs.getDirectoryContentByFileWalker(topFolder, includes, new String[0], !OsUtils.isWindows(), false, false, false);
    }

}
