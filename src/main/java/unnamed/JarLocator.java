/*
 * Singleton that locates the jar or directory the running classes were loaded from and decides
 * whether auxiliary files should be extracted from it. shouldExtract resolves that location once
 * through the class's protection domain and caches the File and its existence. It answers true
 * only for an existing .jar whose name excludes the two library artifacts. RunningJarExtractor
 * records its target folder in extractionDir.
 */
package unnamed;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.ProtectionDomain;

import lorlerix.analysis.utils.ViaLogger;

public enum JarLocator {

    INSTANCE;

    private static final ViaLogger logger = ViaLogger.INSTANCE;
    /**
     * Boxed so that null means not yet checked. Once read, existence is never refreshed.
     */
    private Boolean runningJarExists;
    private File runningJar;
    public Path extractionDir;


    public final boolean shouldExtract() {
        String name;
        if (runningJar == null) {
            try {
                runningJar = getRunningJar();
            } catch (Exception e) {
                // getRunningJar passes the decoder's checked exception through undeclared
                if (!(e instanceof UnsupportedEncodingException)) {
                    throw e;
                }
                logger.error("Failed to get running jar path. Cannot extract auxiliary files.", e);
                // runningJar stays null, so the next call tries to resolve the location again.
                return false;
            }
            logger.debug("runningJar: " + runningJar.getAbsolutePath());
        }

        name = runningJar.getName();
        if (runningJarExists == null) {
            runningJarExists = runningJar.exists();
            logger.debug("runningJarExists: " + runningJarExists);
        }

        // A directory location such as an unpacked classes folder fails isJar, so running outside
        // a jar never extracts.
        return runningJarExists && isJar(name) && !name.contains("lorlerix-analysis-nodejs-ast") && !name.contains("lorlerix-analysis-common");
    }

    /**
     * Resolves the location anew on every call, independent of the copy cached by shouldExtract.
     */
    public final File getRunningJar() {
        return fileOf(getRunningJarPath());
    }

    private static String getRunningJarPath() {
        try {
            JarLocator locator = JarLocator.INSTANCE;
            ProtectionDomain domain = locator.getClass().getProtectionDomain();
            CodeSource source = domain.getCodeSource();
            URL url = source.getLocation();
            String path = url.getPath();
            // URL.getPath keeps percent escapes, so decoding turns %20 back into a space.
            // URLDecoder also turns a literal '+' into a space.
            return URLDecoder.decode(path, "UTF-8");
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private File fileOf(String path) {
        return new File(normalizePath(path));
    }

    private static String normalizePath(String path) {
        // Only .jar paths are validated; directory paths pass through unchanged.
        return isJar(path) ? toValidPath(path) : path;
    }

    private static boolean isJar(String path) {
        return path.toLowerCase().endsWith(".jar");
    }

    private static String toValidPath(String path) {
        // A path that Paths.get rejects is replaced by the normalized path of the file's URI.
        return isValidPath(path) ? path : toUriPath(path);
    }

    private static boolean isValidPath(String path) {
        try {
            Paths.get(path);
            return true;
        } catch (InvalidPathException | NullPointerException e) {
            logger.warn("invalid path: " + e.getMessage());
            return false;
        }
    }

    private static String toUriPath(String path) {
        return (new File(path)).toURI().normalize().getPath();
    }

    // Rethrows any throwable unchanged without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
