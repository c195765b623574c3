package org.lorlerix.agent;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import lorlerix.analysis.server.FSAgentServer;
import org.jfrog.artifactory.client.Artifactory;
import org.jfrog.artifactory.client.ArtifactoryClientBuilder;
import org.jfrog.artifactory.client.model.LightweightRepository;
import org.jfrog.artifactory.client.model.impl.RepositoryTypeImpl;
import org.lorlerix.agent.api.dispatch.UpdateInventoryRequest;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.client.LorlerixService;
import org.lorlerix.agent.dependency.resolver.DependencyResolutionService;
import org.lorlerix.agent.utils.docker.DockerUtils;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.config.scan.config.RequestConfiguration;
import org.lorlerix.fs.scanOrigins.artifactory.ArtifactoryDockerRepositoryScanner;
import org.lorlerix.utils.StatusCode;
import org.lorlerix.utils.SystemExit;
import org.lorlerix.utils.SystemExitLogLevel;
import org.lorlerix.utils.logger.LoggerConfigurationManager;
import org.lorlerix.utils.logger.LoggerFactory;
import org.slf4j.Logger;

/**
 * The agent's start: reads the configuration, sets up logging, resolves the dependencies of each
 * folder to scan, sends the inventory (or writes the offline update request) and exits with the
 * run's status code.
 */
public class Main {

    private static final Logger logger = LoggerFactory.getLogger(Main.class);

    public static void main(String[] args) {
        FSAConfigurationManager config;
        try {
            config = new FSAConfigurationManager(args);
        } catch (IllegalArgumentException e) {
            SystemExit.exit(StatusCode.ERROR, e.getMessage(), SystemExitLogLevel.ERROR, false);
            return;
        }
        config.exitOnConfigurationErrors();
        LoggerConfigurationManager.getInstance().setLoggerConfiguration(config.getPropertyAsString("log.level"),
                config.getPropertyAsString("logContext"), config.getPropertyAsInteger("log.files.maxFilesCount"),
                config.getPropertyAsInteger("log.files.maxFileSize"), config.getPropertyAsString("log.files.level"),
                config.getPropertyAsString("log.files.path"), null);
        config.generateStatisticsStep();

        try {
            if (!config.getOfflineRequestFiles().isEmpty()) {
                sendRequestFiles(config);
                SystemExit.exit(StatusCode.SUCCESS, "", SystemExitLogLevel.INFO, true);
                return;
            }
            List<DependencyInfo> dependencies = new ArrayList<>();
            for (String folder : config.getDependencyDirs()) {
                List<DependencyInfo> found = resolveDependencies(config, folder);
                logger.info("{}: {} dependencies", folder, found.size());
                dependencies.addAll(found);
            }
            if (config.isDockerScanTarFiles()) {
                DockerUtils.scanDockerImageTars(config).forEach(image -> dependencies.addAll(image.getDependencies()));
            }
            if (!config.getPropertyAsString("artifactory.url").isEmpty()) {
                scanArtifactoryRepositories(config).forEach(image -> dependencies.addAll(image.getDependencies()));
            }
            // The effective-usage analysis runs on the dependencies before they are sent.
            FSAgentServer server = server(config);
            ImpactAnalysisStep.run(config.getPropertiesMap(), config.getDependencyDirs(), dependencies, server);
            send(config, server, dependencies);
        } catch (Exception e) {
            logger.debug("run failed", e);
            SystemExit.exit(StatusCode.ERROR, "The run failed: " + e, SystemExitLogLevel.ERROR, true);
            return;
        }
        SystemExit.exit(StatusCode.SUCCESS, "", SystemExitLogLevel.INFO, true);
    }

    /**
     * The dependencies of one folder to scan.
     */
    static List<DependencyInfo> resolveDependencies(FSAConfigurationManager config, String folder) throws ReflectiveOperationException {
        return new DependencyResolutionService(config.getPropertiesMap()).resolveDependencies(folder);
    }

    /**
     * The docker images of the Artifactory repositories that artifactory.repoKeys names, on the
     * server at artifactory.url.
     */
    static Collection<AgentProjectInfo> scanArtifactoryRepositories(FSAConfigurationManager config) {
        Collection<AgentProjectInfo> images = new ArrayList<>();
        List<String> repoKeys = (List<String>) config.getPropertiesMap().get("artifactory.repoKeys");
        String accessToken = config.getPropertyAsString("artifactory.accessToken");
        try (Artifactory artifactory = ArtifactoryClientBuilder.create().setUrl(config.getPropertyAsString("artifactory.url"))
                .setAccessToken(accessToken.isEmpty() ? null : accessToken).build()) {
            ArtifactoryDockerRepositoryScanner scanner = new ArtifactoryDockerRepositoryScanner(config, artifactory);
            for (RepositoryTypeImpl type : new RepositoryTypeImpl[]{RepositoryTypeImpl.LOCAL, RepositoryTypeImpl.VIRTUAL}) {
                for (LightweightRepository repository : artifactory.repositories().list(type)) {
                    if (repoKeys.contains(repository.getKey())) {
                        images.addAll(scanner.scanArtifactoryDockerRepository(repository));
                    }
                }
            }
        }
        return images;
    }

    private static FSAgentServer server(FSAConfigurationManager config) {
        RequestConfiguration request = config.getRequest();
        LorlerixService service = new LorlerixService(config.getPropertyAsString("vulnerabilitiesDb"));
        return new FSAgentServer(new AgentProjectInfo(), service, request.getApiKey(), request.getUserKey());
    }

    /**
     * Sends, instead of a scan, the update requests that earlier offline runs wrote, each with its own key and product.
     */
    private static void sendRequestFiles(FSAConfigurationManager config) throws IOException {
        for (String file : config.getOfflineRequestFiles()) {
            UpdateInventoryRequest request;
            try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
                request = Objects.requireNonNull(new Gson().fromJson(reader, UpdateInventoryRequest.class));
            } catch (IOException | RuntimeException e) {
                throw new IOException("The request file " + file + " can't be read: " + e, e);
            }
            // the offline writer put the scanned project first; sendDependencies adds the server's own after it again
            AgentProjectInfo project = request.getProjects().iterator().next();
            new FSAgentServer(new AgentProjectInfo(), new LorlerixService(config.getPropertyAsString("vulnerabilitiesDb")), request.getOrgToken())
                    .sendDependencies(project.getDependencies(), request.getProduct(), project.getCoordinates().getArtifactId());
        }
    }

    private static void send(FSAConfigurationManager config, FSAgentServer server, List<DependencyInfo> dependencies) throws Exception {
        RequestConfiguration request = config.getRequest();
        if (config.getOffline().isOffline()) {
            String requestFile = config.getOffline().getRequestFile();
            try (Writer writer = Files.newBufferedWriter(Paths.get(requestFile), StandardCharsets.UTF_8)) {
                new GsonBuilder().setPrettyPrinting().create()
                        .toJson(server.getOffline(dependencies, request.getProductName(), request.getProjectName()), writer);
            }
            logger.info("Offline update request written to {}", Paths.get(requestFile).toAbsolutePath());
        } else {
            server.sendDependencies(dependencies, request.getProductName(), request.getProjectName());
        }
    }
}
