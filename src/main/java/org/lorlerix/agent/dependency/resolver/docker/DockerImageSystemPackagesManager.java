package org.lorlerix.agent.dependency.resolver.docker;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.docker.datatypes.DockerImage;
import org.lorlerix.agent.dependency.resolver.docker.parsers.AbstractParser;
import org.lorlerix.agent.dependency.resolver.docker.parsers.alpine.AlpineParser;
import org.lorlerix.agent.dependency.resolver.docker.parsers.debian.DebianStatusFileParser;
import org.lorlerix.agent.utils.docker.DockerExcludeBaseImageUtils;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Collects the system packages (dpkg, apk) of one docker image layer by layer. Each layer that
 * writes a packages database holds the whole installed state at that layer, so the image's
 * packages are those of the last layer with a database, per database kind.
 */
public class DockerImageSystemPackagesManager {

    private static final Logger logger = LoggerFactory.getLogger(DockerImageSystemPackagesManager.class);
    private static final String[] PACKAGES_FILES_INCLUDES = {"**/status", "**/installed"};

    private final boolean excludeBaseImage;
    private final List<AbstractParser> parsers = Arrays.asList(new DebianStatusFileParser(), new AlpineParser());
    // per parser: layer number -> the packages that layer's database lists
    private final Map<AbstractParser, TreeMap<Integer, Map<String, DependencyInfo>>> layersSystemPackages = new HashMap<>();
    private String imageName;

    public DockerImageSystemPackagesManager(boolean excludeBaseImage) {
        this.excludeBaseImage = excludeBaseImage;
    }

    public void scanDockerEntitySystemPackages(DockerImage dockerImage, File layerFolder, int layerNumber) {
        this.imageName = dockerImage.getImageName();
        String[] packagesFiles = new FilesScanner().getDirectoryContentWithAbsolutePath(layerFolder.getAbsolutePath(),
                PACKAGES_FILES_INCLUDES, new String[0], true, false);
        for (AbstractParser parser : parsers) {
            Map<String, DependencyInfo> layerPackages = parser.extractSystemPackages(layerFolder, packagesFiles, new HashMap<>());
            if (layerPackages != null) {
                logger.debug("Image '{}' layer #{} - {} system packages", imageName, layerNumber, layerPackages.size());
                layersSystemPackages.computeIfAbsent(parser, p -> new TreeMap<>()).put(layerNumber, layerPackages);
            }
        }
    }

    /**
     * The image's system packages. With the base image excluded, baseImageLastLayer is the number
     * of the base image's last layer, and the packages the base image installed and later layers
     * left unchanged are left out.
     */
    public Collection<DependencyInfo> getSystemPackages(int baseImageLastLayer) {
        Collection<DependencyInfo> systemPackages = new LinkedList<>();
        for (TreeMap<Integer, Map<String, DependencyInfo>> layers : layersSystemPackages.values()) {
            Map.Entry<Integer, Map<String, DependencyInfo>> lastLayer = layers.lastEntry();
            Map<String, DependencyInfo> packages = new HashMap<>(lastLayer.getValue());
            if (excludeBaseImage && baseImageLastLayer > 0) {
                Map.Entry<Integer, Map<String, DependencyInfo>> baseImageLayer = layers.floorEntry(baseImageLastLayer);
                if (baseImageLayer != null) {
                    DockerExcludeBaseImageUtils.handleBaseImageSystemPackages(imageName, lastLayer.getKey() - 1,
                            new HashMap<>(baseImageLayer.getValue()), packages);
                }
            }
            systemPackages.addAll(packages.values());
        }
        return systemPackages;
    }
}
