/*
 * Resolves the directory holding auxiliary files. When JarLocator allows extraction,
 * ArchiveUtils.extractArchive unpacks the running jar with the given filter under
 * destination/subfolder. Otherwise the given location is used. Either way the result is made
 * canonical, and an extraction records its folder on the shared JarLocator.
 */
package unnamed;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Predicate;

import lorlerix.analysis.utils.ViaLogger;

public final class RunningJarExtractor {
    public JarLocator locator;

    public RunningJarExtractor() {
        locator = JarLocator.INSTANCE;
    }

    public final Path extract(String destination, ViaLogger logger, String fileType, String subfolder, String location, Predicate<String> filter) {
        try {
            boolean shouldExtract = locator.shouldExtract();
            // getRunningJar resolves the location again here, separately from the copy JarLocator
            // caches.
            logger.log("should extract " + fileType + " " + shouldExtract + " from " + locator.getRunningJar().getCanonicalPath());
            Path path;
            if (shouldExtract) {
                Path extractionDir = Paths.get(destination, subfolder);
                locator.extractionDir = extractionDir;
                // Existing directories are reused, and missing parents are created.
                extractionDir.toFile().mkdirs();
                logger.log("should extract " + fileType + " files in " + extractionDir);
                // The returned path is whatever extractArchive reports, not necessarily
                // extractionDir.
                path = Paths.get(ArchiveUtils.extractArchive(locator.getRunningJar().getCanonicalPath(), filter, extractionDir).toString());
                File file = path.toFile();
                logger.log("extracted " + fileType + " files in " + path + " exists: " + file.exists());
            } else {
                path = Paths.get(location);
            }

            // getCanonicalFile resolves '.' and '..' and, where the platform supports them,
            // symbolic links. Its IOException escapes undeclared.
            return path.toFile().getCanonicalFile().toPath();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable unchanged without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
