package unnamed;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.slf4j.LoggerFactory;

/**
 * Paths of dependencies as the analysis compares them.
 */
public final class DependencyPaths {
    private static String baseDirectory;

    private DependencyPaths() {
    }

    public static void init(String baseDir) {
        baseDirectory = baseDir;
    }

    public static boolean isWindows() {
        return HierarchyFactory.isWindows();
    }

    /**
     * The absolute path of the file, as a command line gets it.
     */
    public static String pathOf(File file) {
        return file.getAbsolutePath();
    }

    /**
     * The path of a file URL's file part, with its escapes decoded.
     */
    public static String toFilePath(String urlFile) {
        return new File(URI.create("file:" + urlFile)).getPath();
    }

    /**
     * Dependencies of one artifact (group and artifact id) share a key, whatever their version.
     */
    public static String getGroupKey(DependencyInfo dependencyInfo) {
        return dependencyInfo.getGroupId() + ":" + dependencyInfo.getArtifactId();
    }

    /**
     * Absolute, with "." and ".." parts resolved and forward slashes.
     */
    public static String normalize(String path) {
        return new File(path).getAbsoluteFile().toPath().normalize().toString().replace('\\', '/');
    }

    /**
     * Module or file name to path of a dependency; one that has no analysis inputs is its own
     * file, one the resolver marks empty has none.
     */
    public static Map<String, String> getPathsByKind(DependencyInfo dependencyInfo) {
        if (dependencyInfo.getAnalysisInputs() != null && dependencyInfo.getAnalysisInputs().getModulesToPaths() != null
                && !dependencyInfo.getAnalysisInputs().getModulesToPaths().isEmpty()) {
            return dependencyInfo.getAnalysisInputs().getModulesToPaths();
        }
        if (dependencyInfo.getSystemPath() == null || ScopeUtils.isEmptyDependency(dependencyInfo)) {
            return Collections.emptyMap();
        }
        Map<String, String> paths = new HashMap<>();
        paths.put(dependencyInfo.getFilename() != null ? dependencyInfo.getFilename() : new File(dependencyInfo.getSystemPath()).getName(), dependencyInfo.getSystemPath());
        return paths;
    }

    /**
     * Logs a case that the caller does not handle.
     */
    public static void report(String message) {
        LoggerFactory.getLogger(DependencyPaths.class).error(message);
    }

    /**
     * The nearest scope, from the given one outwards, that declares the name; null when none does.
     */
    public static ARType findDeclaringScope(ARType scope, String name) {
        for (ARType current = scope; current != null; current = current.getParent()) {
            if (current.containsVariableDeclaration(name)) {
                return current;
            }
        }
        return null;
    }
}
