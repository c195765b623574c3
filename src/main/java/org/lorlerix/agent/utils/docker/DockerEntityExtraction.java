package org.lorlerix.agent.utils.docker;

import java.io.File;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.lorlerix.utils.archive.ArchiveExtractor;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Unpacks a docker image tar and then every nested "*layer.tar" inside it, recursively, into the
 * same extraction directory.
 */
public class DockerEntityExtraction {

    private final static Logger logger = LoggerFactory.getLogger(DockerEntityExtraction.class);
    private final static String LAYER_TAR_PATH = "**/*layer.tar";
    private static final String[] LAYER_TAR_INCLUDES =  { LAYER_TAR_PATH };
    /**
     * Static cache from a tar's absolute path to the directory it was unpacked into. It is shared
     * by all callers and never cleared, so a second request for the same tar is skipped (the tar
     * deleted) while that directory still exists.
     */
    private static Map<String, File> layerExtractedFiles = new HashMap<>();

    /**
     * This method extract docker entity ".tar" file
     */
    public static boolean extractDockerEntity(ArchiveExtractor archiveExtractor, File imageTarFile, File imageExtractionDir) {
        boolean success = false;
        // Only regular files named ".tar" or ".tar.gz" are handled. Anything else returns false
        // and is not deleted.
        if ((imageTarFile.getName().endsWith(".tar") || imageTarFile.getName().endsWith(".tar.gz")) && imageTarFile.isFile()) {
            File layerExtractedFile = layerExtractedFiles.get(imageTarFile.getAbsolutePath());
            if (layerExtractedFile != null && layerExtractedFile.exists() && layerExtractedFile.isDirectory()) {
                // Skipped, but removed as an extracted tar is, so the rescan does not find it again
                return imageTarFile.delete();
            }
            success = archiveExtractor.unTar(imageExtractionDir.getAbsolutePath(), imageTarFile.getPath());
            if(success) {
                layerExtractedFiles.put(imageTarFile.getAbsolutePath(), imageExtractionDir);
            }
            // The tar is deleted even when unTar failed. Removing it keeps the rescan in the
            // recursive call from picking up the same layer.tar again.
            boolean deleted = imageTarFile.delete();
            if (!deleted) {
                logger.warn("Was not able to delete '{}'", imageTarFile.getName());
            }
        }
        return success;
    }

    public static void extractDockerEntityAndLayers(ArchiveExtractor archiveExtractor, File imageTarFile, File imageExtractionDir) {
        boolean success = extractDockerEntity(archiveExtractor, imageTarFile, imageExtractionDir);
        if (success) {
            extractDockerEntityAndLayers(archiveExtractor, imageExtractionDir);
        } else {
            logger.warn("Was not able to extract {} (docker image TAR file)", imageTarFile.getName());
        }
    }

    public static void extractDockerEntityAndLayers(ArchiveExtractor archiveExtractor, File extractionDir) {
        FilesScanner filesScanner = new FilesScanner();
        // Matches layer tars at any depth. Names come back relative to extractionDir, which is why
        // they are joined with it below.
        String[] fileNames = filesScanner.getDirectoryContent(extractionDir.getAbsolutePath(), LAYER_TAR_INCLUDES, new String[0], true, false, false);
        for (String filename :fileNames) {
            File layerToExtract = Paths.get(extractionDir.getAbsolutePath(), filename).toFile();
            // Each layer is unpacked into extractionDir itself, so the recursion rescans the whole
            // tree, including content from earlier layers.
            extractDockerEntityAndLayers(archiveExtractor, layerToExtract, extractionDir);
        }
    }
}
