package org.lorlerix.agent;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Builds dependencies for binary files found on disk.
 */
public class DependencyInfoFactory {

    private static final Logger logger = LoggerFactory.getLogger(DependencyInfoFactory.class);

    /**
     * The dependency is named after the file and carries the SHA-1 of its bytes; when the file
     * cannot be read, it is returned without one.
     */
    public DependencyInfo createDependencyInfo(File folder, String fileName) {
        File file = new File(folder, fileName);
        DependencyInfo dependency = new DependencyInfo();
        dependency.setArtifactId(fileName);
        dependency.setFilename(fileName);
        dependency.setSystemPath(file.getAbsolutePath());
        try {
            dependency.setSha1(DependencyCalculator.calculateSHA1(file));
        } catch (IOException e) {
            logger.debug("Failed to calculate the sha1 of {}", file.getPath(), e);
        }
        return dependency;
    }
}
