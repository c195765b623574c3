package org.lorlerix.agent.utils.docker;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.docker.datatypes.DockerImage;
import org.lorlerix.agent.dependency.resolver.docker.datatypes.DockerImageMetadata;
import org.lorlerix.statistics.StatisticsTypes.GeneralStatistics;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Helpers for scanning docker images that were saved as tar files ("docker save" layout: a
 * manifest.json naming the image config json and the layer tars).
 */
public class DockerUtils {

    private static final Logger logger = LoggerFactory.getLogger(DockerUtils.class);
    private static final String MANIFEST_JSON = "manifest.json";

    private DockerUtils() {
    }

    /**
     * The operating-system package type most of the packages have, or null for no packages.
     */
    public static DependencyType getDockerEntityOsTypeBySystemPackages(Map<String, DependencyInfo> systemPackages) {
        return systemPackages.values().stream()
                .filter(systemPackage -> systemPackage.getDependencyType() != null)
                .collect(Collectors.groupingBy(DependencyInfo::getDependencyType, Collectors.counting()))
                .entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
    }

    /**
     * The config json (history, labels) of the image extracted into entityDir, as its manifest.json
     * names it; null when it can't be read.
     */
    public static DockerImageMetadata getDockerImageInfo(String entityDir) {
        JsonNode manifest = readManifest(new File(entityDir));
        if (manifest == null || !manifest.has(0) || !manifest.get(0).hasNonNull("Config")) {
            logger.warn("No image config is named in '{}'", new File(entityDir, MANIFEST_JSON).getPath());
            return null;
        }
        return FilesUtils.mapFileToClass(new File(entityDir, manifest.get(0).get("Config").asText()), DockerImageMetadata.class);
    }

    /**
     * Adds to the image's sub-statistics the number of its system packages of each type.
     */
    public static void calculateSystemPackagesStatistics(Collection<DependencyInfo> systemPackages, DockerImage dockerImage) {
        Map<DependencyType, Long> counts = systemPackages.stream().filter(systemPackage -> systemPackage.getDependencyType() != null)
                .collect(Collectors.groupingBy(DependencyInfo::getDependencyType, Collectors.counting()));
        counts.forEach((type, count) -> dockerImage.getSubStatistics().add(new GeneralStatistics(type + " system packages: " + count)));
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
