package org.lorlerix.agent.utils.docker;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.DependencyResolutionService;
import org.lorlerix.agent.dependency.resolver.docker.DockerImageSystemPackagesManager;
import org.lorlerix.agent.dependency.resolver.docker.datatypes.DockerImage;
import org.lorlerix.agent.dependency.resolver.docker.datatypes.DockerImageMetadata;
import org.lorlerix.agent.dependency.resolver.docker.datatypes.LayerHistory;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.config.scan.config.AgentConfiguration;
import org.lorlerix.statistics.CompletionStatus;
import org.lorlerix.statistics.StatisticsTypes.Docker.DockerEntityStatistics;
import org.lorlerix.statistics.StatisticsTypes.GeneralStatistics;
import org.lorlerix.utils.archive.ArchiveExtractor;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.net.WssProxy;

/**
 * Helpers for scanning docker images that were saved as tar files ("docker save" layout: a
 * manifest.json naming the image config json and the layer tars).
 */
public class DockerUtils {

    private static final Logger logger = LoggerFactory.getLogger(DockerUtils.class);
    private static final String MANIFEST_JSON = "manifest.json";
    private static final String[] IMAGE_TAR_INCLUDES = {"**/*.tar", "**/*.tar.gz"};

    private DockerUtils() {
    }

    /**
     * The operating-system package type most of the packages have, or null for no packages.
     */
    public static DependencyType getDockerEntityOsTypeBySystemPackages(Map<String, DependencyInfo> systemPackages) {
        return countByType(systemPackages.values()).entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
    }

    // The number of packages of each type; packages without a type are not counted
    private static Map<DependencyType, Long> countByType(Collection<DependencyInfo> packages) {
        return packages.stream().filter(systemPackage -> systemPackage.getDependencyType() != null)
                .collect(Collectors.groupingBy(DependencyInfo::getDependencyType, Collectors.counting()));
    }

    /**
     * The config json (history, labels) of an extracted image, the file its own manifest.json entry
     * names ("Config"); null when it can't be read.
     */
    public static DockerImageMetadata getDockerImageInfo(String imageConfig) {
        DockerImageMetadata metadata = FilesUtils.mapFileToClass(new File(imageConfig), DockerImageMetadata.class);
        if (metadata == null) {
            logger.warn("Failed to read the image config '{}'", imageConfig);
        }
        return metadata;
    }

    /**
     * Adds to the image's sub-statistics the number of its system packages of each type.
     */
    public static void calculateSystemPackagesStatistics(Collection<DependencyInfo> systemPackages, DockerImage dockerImage) {
        countByType(systemPackages).forEach((type, count) -> {
            GeneralStatistics typeStatistics = new GeneralStatistics(type + " system packages: " + count);
            typeStatistics.setPrintToLog(false);
            typeStatistics.endStatisticLog(CompletionStatus.COMPLETED, 0);
            dockerImage.getSubStatistics().add(typeStatistics);
        });
    }

    /**
     * Scans the docker images saved in the tar files among the scan targets (a target that is a
     * tar file, and the tar files in target folders): one project per image, with its system
     * packages and the dependencies the resolvers find in its files.
     */
    public static Collection<AgentProjectInfo> scanDockerImageTars(FSAConfigurationManager config) {
        Collection<AgentProjectInfo> projects = new LinkedList<>();
        AgentConfiguration agent = config.getAgent();
        ArchiveExtractor archiveExtractor = new ArchiveExtractor(agent.getArchiveIncludes(), agent.getArchiveExcludes(), agent.getIncludes());
        String tempFolder = new FilesUtils().createTmpFolder(true, TempFolders.UNIQUE_DOCKER_TEMP_FOLDER);
        List<File> imageTars = new LinkedList<>();
        for (String scanTarget : config.getDependencyDirs()) {
            File target = new File(scanTarget);
            if (target.isDirectory()) {
                for (String tar : new FilesScanner().getDirectoryContentWithAbsolutePath(target.getAbsolutePath(), IMAGE_TAR_INCLUDES, new String[0], true, false)) {
                    imageTars.add(new File(tar));
                }
            } else if (target.isFile()) {
                imageTars.add(target);
            }
        }
        for (int i = 0; i < imageTars.size(); i++) {
            File imageTar = imageTars.get(i);
            File extractionDir = new File(tempFolder, i + "_" + imageTar.getName());
            logger.info("Scanning docker image tar '{}'", imageTar.getPath());
            try {
                // Extraction deletes the tar, so without docker.deleteTar a copy is extracted
                if (!config.deleteTarImages()) {
                    File copy = new File(tempFolder, i + "_copy_" + imageTar.getName());
                    Files.copy(imageTar.toPath(), copy.toPath());
                    imageTar = copy;
                }
            } catch (IOException e) {
                logger.warn("Failed to copy docker image tar '{}', Error: {}", imageTar.getPath(), e.getMessage());
                continue;
            }
            if (!DockerEntityExtraction.extractDockerEntity(archiveExtractor, imageTar, extractionDir)) {
                logger.warn("Failed to extract docker image tar '{}'", imageTars.get(i).getPath());
                continue;
            }
            JsonNode manifest = readManifest(extractionDir);
            for (int image = 0; manifest != null && image < manifest.size(); image++) {
                AgentProjectInfo project = scanDockerImage(config, archiveExtractor, extractionDir, manifest.get(image));
                if (project != null) {
                    projects.add(project);
                }
            }
        }
        return projects;
    }

    /**
     * The dependencies that the enabled resolvers find in the files of an extracted image.
     */
    public static List<DependencyInfo> resolveDockerEntityDependencies(FSAConfigurationManager config, File entityFolder, DockerEntityStatistics statistics) {
        statistics.getStopWatch().start();
        List<DependencyInfo> dependencies = new LinkedList<>();
        try {
            dependencies = new DependencyResolutionService(config.getPropertiesMap()).resolveDependencies(entityFolder.getAbsolutePath());
        } catch (Exception e) {
            logger.warn("Failed to resolve the dependencies in '{}', Error: {}", entityFolder.getPath(), e.getMessage());
            logger.debug("Error: ", e);
        }
        statistics.getStopWatch().stop();
        logger.debug("Resolved {} dependencies in '{}' in {} ms", dependencies.size(), entityFolder.getPath(), statistics.getStopWatch().getTime());
        return dependencies;
    }

    // One image of a manifest.json ("Config", "RepoTags", "Layers"), or null when it has no layers
    private static AgentProjectInfo scanDockerImage(FSAConfigurationManager config, ArchiveExtractor archiveExtractor, File entityDir, JsonNode imageManifest) {
        String repoTag = imageManifest.path("RepoTags").path(0).asText("");
        String id = imageManifest.path("Config").asText("").replace(".json", "");
        int tagIndex = repoTag.lastIndexOf(':');
        DockerImage dockerImage = tagIndex > 0 ? new DockerImage(repoTag.substring(0, tagIndex), repoTag.substring(tagIndex + 1), id)
                : new DockerImage(id, "", id);
        JsonNode layers = imageManifest.path("Layers");
        if (layers.size() == 0) {
            logger.warn("Docker image '{}' has no layers in its manifest, skipping it", repoTag.isEmpty() ? id : repoTag);
            return null;
        }
        DockerEntityStatistics imageStatistics = dockerImage.getStatistics();
        imageStatistics.startStatisticLog();
        boolean excludeBaseImage = config.getPropertyAsBoolean("docker.excludeBaseImage");
        File imageConfig = new File(entityDir, imageManifest.path("Config").asText(""));
        int baseImageLastLayer = excludeBaseImage ? getBaseImageLastLayer(config, dockerImage, entityDir, imageConfig, layers.size()) : 0;
        DockerImageSystemPackagesManager manager = new DockerImageSystemPackagesManager(excludeBaseImage);
        Set<File> layerFolders = new LinkedHashSet<>();
        for (int layer = 0; layer < layers.size(); layer++) {
            File layerFolder = Paths.get(entityDir.getAbsolutePath(), layers.get(layer).asText()).getParent().toFile();
            layerFolders.add(layerFolder);
            DockerEntityExtraction.extractDockerEntityAndLayers(archiveExtractor, layerFolder);
            manager.scanDockerEntitySystemPackages(dockerImage, layerFolder, layer + 1);
        }
        Collection<DependencyInfo> systemPackages = manager.getSystemPackages(baseImageLastLayer);
        logger.info("Found {} system packages in image '{}'", systemPackages.size(), repoTag);
        AgentProjectInfo projectInfo = new AgentProjectInfo();
        projectInfo.getDependencies().addAll(systemPackages);
        projectInfo.setCoordinates(new Coordinates(null, dockerImage.getImageName(), dockerImage.getTag()));
        calculateSystemPackagesStatistics(systemPackages, dockerImage);
        imageStatistics.setCoordinates(dockerImage.getImageName() + ":" + dockerImage.getTag() + ":" + dockerImage.getId());
        imageStatistics.setSubStatistics(dockerImage.getSubStatistics());
        imageStatistics.endStatisticLog(CompletionStatus.COMPLETED);
        // the resolvers run over the image's own layer folders only, not over the other images of its tar
        for (File layerFolder : layerFolders) {
            imageStatistics.getStopWatch().reset();
            projectInfo.getDependencies().addAll(resolveDockerEntityDependencies(config, layerFolder, imageStatistics));
        }
        return projectInfo;
    }

    /**
     * The number of layers the base image made: from the Dockerfile (docker.dockerfilePath, the
     * instructions after its last FROM make the image's own layers), else from the label the base
     * image set (docker.excludeBaseImageLabel, "key=value").
     */
    private static int getBaseImageLastLayer(FSAConfigurationManager config, DockerImage dockerImage, File entityDir, File imageConfig, int layersCount) {
        String dockerfilePath = config.getPropertyAsString("docker.dockerfilePath");
        String label = config.getPropertyAsString("docker.excludeBaseImageLabel");
        if (!dockerfilePath.isEmpty()) {
            File dockerfile = DockerExcludeBaseImageUtils.getDockerfileFile(dockerfilePath, (WssProxy) config.getPropertiesMap().get("proxyConfig"));
            if (dockerfile != null) {
                int instructions = DockerExcludeBaseImageUtils.countDockerFileInstructionsExcludingBaseImage(dockerfile);
                int ownLayers = DockerExcludeBaseImageUtils.getNonEmptyLayersCount(dockerImage, entityDir.getAbsolutePath(), instructions);
                DockerImageMetadata metadata = getDockerImageInfo(imageConfig.getPath());
                List<LayerHistory> history = metadata == null ? null : metadata.getHistory();
                // 0 also stands for "can't tell" (no history, or one shorter than the instructions): then nothing is base
                return ownLayers == 0 && (CollectionUtils.isEmpty(history) || history.size() < instructions) ? 0 : layersCount - ownLayers;
            }
        } else if (label.contains("=")) {
            return Math.max(0, DockerExcludeBaseImageUtils.getLayerIndexAfterExclude(imageConfig.getPath(), label));
        }
        logger.warn("Can't tell the base image layers of '{}': set docker.dockerfilePath or docker.excludeBaseImageLabel (key=value)", dockerImage.getImageName());
        return 0;
    }

    // The manifest.json (a list of images) in an extracted image folder, or null
    static JsonNode readManifest(File entityDir) {
        try {
            return new ObjectMapper().readTree(new File(entityDir, MANIFEST_JSON));
        } catch (Exception e) {
            logger.warn("Failed to read '{}', Error: {}", new File(entityDir, MANIFEST_JSON).getPath(), e.getMessage());
            return null;
        }
    }
}
