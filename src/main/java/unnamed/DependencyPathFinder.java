package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Path helpers of the JavaScript require graph.
 */
public final class DependencyPathFinder {

    private DependencyPathFinder() {
    }

    /**
     * Whether file lies in root's folder or below it; root may be a file, whose folder is then
     * used. A file under a node_modules folder below root counts as outside.
     */
    public static boolean isWithinRoot(File root, File file) {
        try {
            File rootDir = root.isDirectory() ? root : root.getAbsoluteFile().getParentFile();
            String rootPath = rootDir.getCanonicalPath() + File.separator;
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(rootPath) && !filePath.substring(rootPath.length()).contains("node_modules")
                    || (filePath + File.separator).equals(rootPath);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
