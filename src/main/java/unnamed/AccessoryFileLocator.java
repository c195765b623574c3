package unnamed;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import lorlerix.analysis.utils.ViaLogger;

/**
 * This class helps mapping sources files to other accessory files found in
 * lorlerix agent's temp folder.
 */
public final class AccessoryFileLocator {

    private static final ViaLogger logger = ViaLogger.INSTANCE;

    private final File objectRoot;
    private final URI sourceRootUri;
    private final String sourceRootPath;

    /**
     * Creates a new instance.
     *
     * @param objectRoot Path to the root of lorlerix agent's temp directory.
     * @param sourceRoot Path to the root of the project being analyzed.
     */
    public AccessoryFileLocator(File objectRoot, File sourceRoot) {
        this.objectRoot = objectRoot;
        // Normalized URIs are needed so that relativize gives a clean relative path.
        this.sourceRootUri = sourceRoot.getAbsoluteFile().toURI().normalize();
        this.sourceRootPath = DependencyPaths.normalize(sourceRoot.getPath());
    }

    /**
     * Gets the accessory file linked to the given source file.
     *
     * @param sourceFile Full path to a source file inside the project being
     *                   analyzed.
     * @param fileKind   What kind of accessory file is needed.
     * @return Path to the accessory file
     * @throws FileMappingException If the accessory file cannot be found.
     */
    public final File findAccessoryFile(String sourceFile, FileKind fileKind) {

        // make sure that the file is related to the project (doesn't have to exist)
        if (!DependencyPaths.normalize(sourceFile).startsWith(sourceRootPath)) {
            throw new FileMappingException(String.format(
                    "Given file [%s] doesn't reside in source root [%s]", sourceFile, sourceRootPath));
        }

        try {
            // We have to seek the requested file under our temp folder (where object files
            // reside), but we get the source file's absolute path. To overcome this, we
            // calculate the source file's relative path to the project directory, then use
            // it as a relative path to the root of the temp folder. We also check a direct
            // lookup with the file name in the temp folder root.

            // relative path to source root + object root
            URI sourceFileUri = new File(sourceFile).getAbsoluteFile().toURI().normalize();
            // If the file is outside the root URI, relativize returns the source URI unchanged.
            String relSourcePath = sourceRootUri.relativize(sourceFileUri).getPath();

            // build candidate names; object root + relative source path
            List<String> candidateNames = Lists.newArrayList(
                    FilenameUtils.removeExtension(new File(objectRoot, relSourcePath).getCanonicalPath()),
                    FilenameUtils.removeExtension(new File(objectRoot, FilenameUtils.getName(sourceFile)).getCanonicalPath())
            );

            // find accessory file extension
            for (String extension : fileKind.extensions) {
                for (String candidate : candidateNames) {
                    // Extensions vary in the outer loop, so for OBJECT every candidate is tried
                    // with ".o" before any is tried with ".obj".
                    File res = new File(String.format("%s.%s", candidate, extension));
                    if (res.exists()) {
                        logger.log(String.format("%s [%s] -> %s", sourceFile, fileKind, res), "c_accessory_files_mappings.txt");
                        return res;
                    }

                }
            }
        } catch (IOException e) {
            throw new FileMappingException(buildNotFoundMessage(sourceFile, fileKind), e);
        }
        // Reached only when no candidate exists under any extension.
        throw new FileMappingException(buildNotFoundMessage(sourceFile, fileKind));
    }

    private static String buildNotFoundMessage(String filePath, FileKind fileKind) {
        return "Cannot find " + fileKind + " for " + filePath;
    }
}
