/*
 * Works out which layers and system packages of a Docker image come from its base image, so that a
 * scan can leave them out. Dockerfile instructions after the last FROM are counted. That count
 * selects the newest entries of the image's history json, giving the number of non-empty layers
 * the image added. The base image's package database is read from the newest base layer that
 * yields one, and handleBaseImageSystemPackages then compares a layer's packages with that base
 * set, editing both caller-owned maps in place, so the base set must be collected before it is
 * used. getLayerIndexAfterExclude finds the boundary another way, from an image label, and all
 * methods are static and keep no state between calls.
 */
package org.lorlerix.agent.utils.docker;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.docker.datatypes.DockerEntity;
import org.lorlerix.agent.dependency.resolver.docker.datatypes.DockerImageConfig;
import org.lorlerix.agent.dependency.resolver.docker.datatypes.DockerImageMetadata;
import org.lorlerix.agent.dependency.resolver.docker.datatypes.LayerHistory;
import org.lorlerix.agent.dependency.resolver.docker.parsers.AbstractParser;
import org.lorlerix.agent.dependency.resolver.docker.parsers.alpine.AlpineParser;
import org.lorlerix.agent.dependency.resolver.docker.parsers.debian.DebianStatusFileParser;
import org.lorlerix.utils.archive.ArchiveExtractor;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.net.WssProxy;
import org.lorlerix.utils.net.WssRemoteFile;

public class DockerExcludeBaseImageUtils {

    private final static Logger logger = LoggerFactory.getLogger(DockerExcludeBaseImageUtils.class);
    /**
     * Empty pattern list, so the scans for package databases exclude no paths.
     */
    private static final String[] SCAN_EXCLUDES = new String[]{};
    /**
     * Kept apart from the other keywords because a FROM line resets the instruction count instead
     * of adding to it.
     */
    private static final String DOCKERFILE_INSTRUCTION_FROM = "FROM ";
    /**
     * Each keyword ends in a space, so a prefix match needs the whole word: "RUNNER x" does not
     * match "RUN ". Lines are upper-cased before matching, so lowercase instructions count too.
     */
    private static final String[] DOCKERFILE_INSTRUCTIONS = new String[]{
            "ADD ", "RUN ", "COPY ", "CMD ", "ARG ", "ENV ", "EXPOSE ", "LABEL ", "STOPSIGNAL ",
            "USER ", "VOLUME ", "WORKDIR ", "ONBUILD ", "MAINTAINER ", "ENTRYPOINT ", "HEALTHCHECK ",
            "SHELL "
    };
    /**
     * File name handed to WssRemoteFile.getRemoteFile when the Dockerfile path is a URL.
     */
    private static final String DOCKERFILE_REMOTE = "Dockerfile_remote";

    /**
     * Not instantiable; every method is static.
     */
    private DockerExcludeBaseImageUtils() {
    }

    /**
     * Picks the package database by OS type, inferred from the given layer's system packages, and
     * adds the base image's packages to excludedBaseImagePackages. Only Debian ("status" files)
     * and Alpine ("installed" files) are handled; for any other type the map is left unchanged.
     * Entries already in the map with the same name are overwritten by putAll.
     */
    public static void collectExcludedBaseImageSystemPackages(ArchiveExtractor archiveExtractor,
                                                              String entityAbsolutePath,
                                                              String[] layersFolders,
                                                              int baseImageLastLayer,
                                                              Map<String, DependencyInfo> excludedBaseImagePackages,
                                                              Map<String, DependencyInfo> layerSystemPackagesDependencies) {
        DependencyType osDependenciesType = DockerUtils.getDockerEntityOsTypeBySystemPackages(layerSystemPackagesDependencies);
        boolean isDebian = false;
        boolean isAlpine = false;
        // A null type leaves both flags false, so nothing is collected.
        if (osDependenciesType != null) {
            isDebian = osDependenciesType.equals(DependencyType.DEBIAN);
            isAlpine = osDependenciesType.equals(DependencyType.ALPINE);
        }
        if (isDebian) {
            logger.debug("Collecting base image '{}' system packages", DependencyType.DEBIAN);
            // Excluding base image system packages of debian based images
            String[] includeScan = new String[]{"**/status"};
            excludedBaseImagePackages.putAll(getExcludedBaseImagePackages(archiveExtractor, entityAbsolutePath, layersFolders, includeScan, new DebianStatusFileParser(), baseImageLastLayer));
            // The logged size is of the whole target map, including any entries it held before
            // this call.
            logger.debug("Number of base image '{}' system packages is {}", DependencyType.DEBIAN, excludedBaseImagePackages.size());

        } else if (isAlpine) {
            logger.debug("Collecting base image '{}' system packages", DependencyType.ALPINE);
            // Excluding base image system packages of alpine based images
            String[] includeScan = new String[]{"**/installed"};
            excludedBaseImagePackages.putAll(getExcludedBaseImagePackages(archiveExtractor, entityAbsolutePath, layersFolders, includeScan, new AlpineParser(), baseImageLastLayer));
            logger.debug("Number of base image '{}' system packages is {}", DependencyType.ALPINE, excludedBaseImagePackages.size());
        }
    }

    /**
     * Reconciles one layer with the base image set, editing both maps. A base package missing from
     * the layer is dropped from the base set and counted as deleted. A base package present with
     * an equal DependencyInfo is dropped from the layer, since the base image supplied it. One
     * present but unequal is dropped from the base set and stays in the layer as a change.
     * Example: base {a:1, b:1, c:1} and layer {a:1, b:2} leave base {a:1} and layer {b:2}, with
     * one excluded, one changed and one deleted.
     */
    public static void handleBaseImageSystemPackages(String imageName,
                                                     int layerNumber,
                                                     Map<String, DependencyInfo> excludedBaseImagePackages,
                                                     Map<String, DependencyInfo> layerSystemPackagesDependencies) {

        int removedBaseImageSystemPackages = 0;
        // layerNumber is zero-based; the logs show it one-based.
        int printedLayerNumber = layerNumber + 1;

        // Iterates a copy of the keys so that removing entries from the map inside the loop does
        // not disturb the iteration.
        Set<String> excludedDependenciesNames = new HashSet<>(excludedBaseImagePackages.keySet());
        for (String excludedDependencyName : excludedDependenciesNames) {
            if (!layerSystemPackagesDependencies.containsKey(excludedDependencyName)) {
                excludedBaseImagePackages.remove(excludedDependencyName);
                removedBaseImageSystemPackages++;
            }
        }


            int excludedPackages = 0;
            int updatedPackages = 0;
            // Go over all of layer's system package information, exclude module if it's part of excludedDependencies list.
            // Exclude the system package if it was changed by the update.
            Set<Map.Entry<String, DependencyInfo>> layerDependenciesSet = new HashSet<Map.Entry<String, DependencyInfo>>(layerSystemPackagesDependencies.entrySet());
            for (Iterator<Map.Entry<String, DependencyInfo>> it = layerDependenciesSet.iterator(); it.hasNext(); ) {
                Map.Entry<String, DependencyInfo> layerDependencyEntry = it.next();
                String dependencyName = layerDependencyEntry.getKey();
                DependencyInfo dependencyInfo = layerDependencyEntry.getValue();
                if (excludedBaseImagePackages.containsKey(dependencyName)) {
                    // Any difference that DependencyInfo.equals checks marks the package as
                    // changed rather than inherited.
                    if (dependencyInfo.equals(excludedBaseImagePackages.get(dependencyName))) {
                        layerSystemPackagesDependencies.remove(dependencyName);
                        excludedPackages++;
                    } else {
                        // The changed package stays in the layer and leaves the base set, so it is
                        // no longer treated as a base package.
                        excludedBaseImagePackages.remove(dependencyName);
                        updatedPackages++;
                    }
                }
            }
            logger.debug("Image '{}' layer #{} - Handling Base Image System Packages Updates - Base image system packages excluded {} ", imageName, printedLayerNumber, excludedPackages);
            logger.debug("Image '{}' layer #{} - Handling Base Image System Packages Updates - Base image system packages version changed {} ", imageName, printedLayerNumber, updatedPackages);
            logger.debug("Image '{}' layer #{} - Handling Base Image System Packages Updates - Base image system packages deleted {} ", imageName, printedLayerNumber, removedBaseImageSystemPackages);
        }

    /**
     * Searches base image layers from newest (index baseImageLastLayerNumber - 1) down to 0. For
     * each layer it extracts nested layer tars, scans for files matching scanIncludes and parses
     * them with dockerParser. The first non-null parser result is returned, so only one layer's
     * database is used and older layers are not read. If no layer gives a result, or
     * baseImageLastLayerNumber is 0 or less, an empty map is returned. baseImageLastLayerNumber
     * must not exceed layersFolders.length.
     */
    public static Map<String, DependencyInfo> getExcludedBaseImagePackages(ArchiveExtractor archiveExtractor,
                                                                           String entityAbsolutePath,
                                                                           String[] layersFolders,
                                                                           String[] scanIncludes,
                                                                           AbstractParser dockerParser,
                                                                           int baseImageLastLayerNumber) {

        for (int i = baseImageLastLayerNumber - 1; i >= 0; i--) {
            // Each entry is a path under entityAbsolutePath whose parent is the layer's directory;
            // for an entry such as x/layer.tar the scan covers <root>/x.
            String layerFolderPath = Paths.get(entityAbsolutePath, layersFolders[i]).getParent().toString();
            File layerFolder = new File(layerFolderPath);
            // Unpacks any *layer.tar in that directory, and tars found inside them, so the package
            // files are on disk before the scan.
            DockerEntityExtraction.extractDockerEntityAndLayers(archiveExtractor, layerFolder);
            FilesScanner filesScanner = new FilesScanner();
            String[] allFoundPackagesFiles = filesScanner.getDirectoryContentWithAbsolutePath(layerFolder.getAbsolutePath(),
                    scanIncludes, SCAN_EXCLUDES, true, false);
            // Use the packages of the latest base image layer that contains a package database
            Map<String, DependencyInfo> excludedPackages = dockerParser.extractSystemPackages(layerFolder, allFoundPackagesFiles, new HashMap<>());
            if (excludedPackages != null) {
                return excludedPackages;
            }
        }
        // An empty map rather than null, so callers can putAll without a check.
        return new HashMap<>();
    }

    /**
     * Returns how many non-empty layers the image added above its base, given the number of
     * Dockerfile instructions after the last FROM. The history comes from the entity's json in
     * entityAbsolutePath. A missing or duplicate json, an empty history, a history shorter than
     * dockerfileInstructionsCount, or any exception gives 0.
     */
    public static int getNonEmptyLayersCount(DockerEntity dockerEntity, String entityAbsolutePath, int dockerfileInstructionsCount) {
        try {

            int nonEmptyLayersCount = 0;
            logger.debug("Getting number of non-empty layers in docker entity '{}' - '{}' excluding base image", dockerEntity.getImageName(), dockerEntity.getId());
            // Find the hash json file in the root of the extracted docker entity
            logger.debug("Searching for json file in docker entity extraction root directory '{}'", entityAbsolutePath);
            // Matches names exactly 69 characters long (64 plus ".json") that start with the
            // entity id and end in ".json"; a shorter id is matched as a prefix.
            FilenameFilter jsonFileNameFilter = (file, name) -> ((name.length() == 64 + ".json".length()) &&
                    name.startsWith(dockerEntity.getId()) && name.endsWith(".json"));

            File entityFolder = new File(entityAbsolutePath);
            File[] jsonFiles = entityFolder.listFiles(jsonFileNameFilter);
            // listFiles gives null when the path is not a directory or cannot be listed;
            // ArrayUtils.isEmpty treats null as empty, so that case is logged here instead of
            // throwing.
            if (ArrayUtils.isEmpty(jsonFiles)) {
                logger.error("Docker entity json file wasn't found in image root folder '{}'", entityAbsolutePath);
            } else if (jsonFiles.length > 1) {
                logger.error("Multiple json files were found in image root folder '{}'", entityAbsolutePath);
            } else {
                File jsonFile = jsonFiles[0];
                logger.debug("json file was found in docker entity extraction directory '{}'", jsonFile.getAbsolutePath());
                // get number of exist layers
                DockerImageMetadata metadata = getImageHashJsonHistory(jsonFile);
                List<LayerHistory> imageHistory = metadata.getHistory();
                if (CollectionUtils.isNotEmpty(imageHistory)) {
                    // set length of history data from json file
                    int historyLength = metadata.getHistory().size();
                    logger.debug("History data length is '{}' in '{}'", historyLength, jsonFile.getAbsoluteFile());
                    // The newest dockerfileInstructionsCount history entries are read, so the
                    // history must hold at least that many.
                    if (historyLength >= dockerfileInstructionsCount) {
                        nonEmptyLayersCount = countNonEmptyLayersExcludingBaseImage(dockerfileInstructionsCount, imageHistory);
                        logger.debug("Number of non-empty layers in docker entity '{}' - '{}' excluding base image is '{}' based on '{}'", dockerEntity.getImageName(), dockerEntity.getId(),
                                nonEmptyLayersCount, jsonFile.getAbsolutePath());
                    } else {
                        logger.warn("History data length '{}' is smaller than number of image layers '{}', Scan image with excluding base image isn't possible because there's missing data in image history",
                                historyLength, dockerfileInstructionsCount);
                    }
                } else {
                    logger.warn("Excluding base image isn't possible because docker image history is empty or doesn't exist in '{}'", jsonFile.getAbsolutePath());
                }
            }
            // Stays 0 on every logged failure branch above.
            return nonEmptyLayersCount;
        } catch (Exception e) {
            logger.warn("Error while trying to get number of non-empty layers in docker entity '{}' - '{}' excluding base image, Error: {}",
                    dockerEntity.getImageName(), dockerEntity.getId(), e.getMessage());
            logger.debug("Error while trying to get number of non-empty layers in docker entity '{}' - '{}' excluding base image, Error: ",
                    dockerEntity.getImageName(), dockerEntity.getId(), e);
        }
        return 0;
    }

    /**
     * Counts Dockerfile instructions after the last FROM line. A FROM resets the counter, so in a
     * multi-stage file only the final stage is counted. Lines following one that ends in a
     * backslash are continuations and are not checked. Example: "FROM a", "RUN x \", "  && y",
     * "COPY . /app" gives 2. A read failure returns 0.
     */
    public static int countDockerFileInstructionsExcludingBaseImage(File dockerfileFile) {
        int instructionsCounter = 0;
        try {
            logger.debug("Counting number of dockerfile instructions excluding base image in '{}'", dockerfileFile.getAbsolutePath());
            List<String> dockerfileLines = Files.readAllLines(dockerfileFile.toPath(), Charset.defaultCharset());
            boolean skipNextLine = false;
            for (String dockerfileLine : dockerfileLines) {
                dockerfileLine = dockerfileLine.trim();
                if (!skipNextLine) {
                    dockerfileLine = dockerfileLine.toUpperCase();
                    if (dockerfileLine.startsWith(DOCKERFILE_INSTRUCTION_FROM)) {
                        instructionsCounter = 0;
                    } else if (Stream.of(DOCKERFILE_INSTRUCTIONS).anyMatch(dockerfileLine::startsWith)) {
                        instructionsCounter++;
                    }
                }
                // Set on every line, including continuations, so a chain of backslash-ended lines
                // is skipped until a line without one.
                skipNextLine = (dockerfileLine.endsWith("\\"));
            }
            logger.debug("Number of Dockerfile instructions in '{}' excluding base image is '{}'", dockerfileFile.getAbsolutePath(), instructionsCounter);
        } catch (Exception e) {
            logger.warn("Error during counting number of dockerfile instruction in '{}', Exception: '{}'", dockerfileFile.getAbsolutePath(), e.getMessage());
            logger.debug("Error during counting number of dockerfile instruction in '{}', Exception: ", dockerfileFile.getAbsolutePath(), e);
            instructionsCounter = 0;
        }
        return instructionsCounter;
    }

    /**
     * Walks the newest imageLayersCount entries of imageHistory, newest first, counting those not
     * flagged empty. Example: empty flags [false, false, true, false, true] with imageLayersCount
     * 3 read indexes 4, 3 and 2 and return 1. If imageLayersCount exceeds the history size, the
     * index goes negative, the exception is logged and the count so far is returned.
     */
    public static int countNonEmptyLayersExcludingBaseImage(int imageLayersCount, List<LayerHistory> imageHistory) {

        logger.debug("DockerExcludeBaseImageUtils - countNonEmptyLayersExcludingBaseImage - START");
        logger.debug("Counting number of non-empty layers excluding base image in image history");

        int historyLength = imageHistory.size();
        int nonEmptyLayersCounter = 0;

        // Iterate through image history data excluding base image layers starting from last to first and count only non-empty layers
        try {
            for (int i = 0; i < imageLayersCount; i++) {
                int index = historyLength - 1 - i;
                LayerHistory layerHistory = imageHistory.get(index);
                boolean isEmptyLayer = layerHistory.isEmptyLayer();
                if (!isEmptyLayer) {
                    nonEmptyLayersCounter++;
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to scan docker image layers with excluding base image, Error: {}", e.getMessage());
            logger.debug("Failed to scan docker image layers with excluding base image, Exception: ", e);
        }

        logger.debug("DockerExcludeBaseImageUtils - countNonEmptyLayersExcludingBaseImage - END - {}",nonEmptyLayersCounter);
        return nonEmptyLayersCounter;
    }

    /**
     * Reads the whole json file as text and maps it to DockerImageMetadata with Jackson; read and
     * parse errors propagate to the caller, which catches them.
     */
    private static DockerImageMetadata getImageHashJsonHistory(File imageHashJsonFile) throws IOException {
        logger.debug("Get history data from image hash json '{}'", imageHashJsonFile.getAbsolutePath());
        List<String> imageHashJsonFileLines = Files.readAllLines(imageHashJsonFile.toPath(), Charset.defaultCharset());
        // Lines are joined with no separator; JSON allows raw line breaks only as whitespace
        // between tokens, so dropping them keeps the document parseable.
        String imageHashJsonFileString = imageHashJsonFileLines.stream().collect(Collectors.joining(""));
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(imageHashJsonFileString, DockerImageMetadata.class);
    }

    /**
     * Resolves dockerfilePath as a local file first; an existing directory gives null. A missing
     * path that parses as a URL is fetched through WssRemoteFile with the given proxy; anything
     * else gives null, so callers must handle null.
     */
    public static File getDockerfileFile(String dockerfilePath, WssProxy wssProxy) {
        logger.info("Looking for Dockerfile '{}'", dockerfilePath);
        File dockerfileFile = new File(dockerfilePath);
        if (dockerfileFile.exists()) {
            if (dockerfileFile.isFile()) {
                logger.info("Dockerfile was found '{}'", dockerfileFile.getAbsolutePath());
            } else {
                logger.error("Dockerfile '{}' should be a file not a directory!", dockerfilePath);
                dockerfileFile = null;
            }
        } else {
            dockerfileFile = null;
            if (isValidUrl(dockerfilePath)) {
                dockerfileFile = WssRemoteFile.getRemoteFile(dockerfilePath, DOCKERFILE_REMOTE, wssProxy);
            } else {
                logger.error("Remote Dockerfile '{}' wasn't found!", dockerfilePath);
            }
        }
        return dockerfileFile;
    }

    public static boolean isValidUrl(String url) {
        boolean result = true;
        try {
            new URL(url).toURI();
        } catch (Exception e) {
            result = false;
        }
        return result;
    }
    /**
     * Returns the count of non-empty history layers up to and including the entry whose created-by
     * text contains label, when the config's labels hold that label. -1 means the image metadata
     * could not be read; 0 means the label is absent from the config or no history entry contains
     * it. Example: non-empty flags [true, false, false (label entry), true, true] start at 3, drop
     * to 1 after the two newest layers, then stop at the label entry.
     */
    public static int getLayerIndexAfterExclude(String imageConfig, String label) {
        logger.debug("DockerExcludeBaseImageUtils - getLayerIndexAfterExclude - START - {}",imageConfig);
        DockerImageMetadata metadata = DockerUtils.getDockerImageInfo(imageConfig);
        if (metadata == null) {
            logger.debug("DockerExcludeBaseImageUtils - getLayerIndexAfterExclude - END - failed to load image metadata");
            return -1;
        }
        if(!labelExists(metadata, label)){
            logger.debug("DockerExcludeBaseImageUtils - getLayerIndexAfterExclude - END - label {} not found",label);
            return 0;
        }
        logger.debug("DockerExcludeBaseImageUtils - getLayerIndexAfterExclude - label {} found",label);
        List<LayerHistory> imageHistory = metadata.getHistory();
        int indexAfterLabel = nonEmptyLayerCount(imageHistory);
        // Walks from newest to oldest, subtracting each non-empty layer above the label entry; the
        // label check comes before the subtraction, so the labeled entry itself stays counted.
        for (int i = imageHistory.size() - 1; i >= 0; i--) {
            LayerHistory h = imageHistory.get(i);
            if (isExcludeLayer(h.getCreatedBy(), label)) {
                break;
            }
            if (!h.isEmptyLayer()) {
                indexAfterLabel--;
            }
        }
        logger.debug("DockerExcludeBaseImageUtils - getLayerIndexAfterExclude - END - {}",indexAfterLabel);
        return indexAfterLabel;
    }

    private static boolean labelExists(DockerImageMetadata metadata, String label){
        DockerImageConfig config = metadata.getConfig();
        if(config == null){
            return false;
        }
        // The label is expected in "key=value" form (split at the first '='). The value must equal
        // the image config's label value exactly.
        String splitLabel[] = label.split("=", 2);
        String key = splitLabel[0];
        String value = splitLabel[1];
        Map<String, String> labels = config.getLabels();
        if (labels == null) {
            return false;
        }
        return labels.get(key) != null && labels.get(key).equals(value);
    }

    /**
     * Counts history entries not flagged as empty layers.
     */
    private static int nonEmptyLayerCount(List<LayerHistory> imageHistory) {
        return (int) imageHistory.stream().filter(h -> !h.isEmptyLayer()).count();
    }

    /**
     * A plain substring test on the created-by text, so a label that is a substring of a longer
     * one also matches; a null created-by never matches.
     */
    public static boolean isExcludeLayer(String createdBy, String excludeLabel) {
        return createdBy != null && createdBy.contains(excludeLabel);
    }


}
