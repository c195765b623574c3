package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.lorlerix.agent.api.model.DependencyInfo;

import lorlerix.analysis.utils.ViaLogger;

public final class RelativePathResolver {
    private Collection<DependencyInfo> dependencies;
    private ViaLogger logger = ViaLogger.getInstance();

    public RelativePathResolver(final Collection<DependencyInfo> dependencies) {
        this.dependencies = dependencies;
    }

    /**
     * Get a relative path of an absolute path.
     *
     * @param fullPath - abs path.
     * @return the path relative to the parent directory of a matching dependency path,
     * or the given path if none matches.
     */
    public final String relativize(final String fullPath) {
        try {
            // Canonicalization resolves links and ".." parts, so the prefix check compares like
            // with like.
            String elementAbsoluteCanonicalPath = new File(fullPath).getCanonicalPath();
            for (DependencyInfo dependency : dependencies) {
                for (String depPath : DependencyPaths.getPathsByKind(dependency).values()) {
                    final String parentDepPath = getParentDirectory(depPath);
                    // A dependency path with no parent directory is skipped, which avoids a prefix
                    // match on an empty string.
                    if (parentDepPath == null || parentDepPath.isEmpty()) {
                        continue;
                    }
                    // This is a plain string prefix, so the first dependency in iteration order
                    // whose parent is a prefix wins.
                    if (elementAbsoluteCanonicalPath.startsWith(parentDepPath + File.separator)) {
                        int s = parentDepPath.length() + 1; //the extra 1 skips the separator
                        return elementAbsoluteCanonicalPath.substring(s);
                    }
                }
            }
        } catch (IOException e) {
            // On failure the method still falls through and returns the unchanged input path.
            logger.log("Failed getting relative path for element " + fullPath);
        }
        return fullPath; //if we get to this element then we failed to get the relative path
    }

    private static String getParentDirectory(final String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        // A bare file name has no parent, so null is returned.
        String parentDir = new File(path).getParent();
        if (parentDir == null || parentDir.isEmpty()) {
            return null;
        }
        try {
            return new File(parentDir).getCanonicalPath();
        } catch (IOException ignored) {
            return null;
        }
    }
}
