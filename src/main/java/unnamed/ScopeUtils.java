package unnamed;

import com.google.common.hash.Hashing;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;
import org.lorlerix.agent.api.model.DependencyInfo;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;

/**
 * Helpers for the scope of one analysis run: its temp folder, the application path and the
 * identity of dependencies that come without a sha1.
 */
public final class ScopeUtils {

    private ScopeUtils() {
    }

    public static void initTempDirectory(String directory) {
        new File(directory).mkdirs();
    }

    /**
     * Absolute and normalized; a missing value gives an empty path, which no file matches.
     */
    public static String resolvePath(String path) {
        if (path == null) {
            return "";
        }
        return new File(path).getAbsoluteFile().toPath().normalize().toString();
    }

    /**
     * A stable hash over the coordinates and path of a dependency that has no sha1.
     */
    public static String computeHash(DependencyInfo dependencyInfo) {
        String key = dependencyInfo.getGroupId() + ":" + dependencyInfo.getArtifactId() + ":" + dependencyInfo.getVersion()
                + ":" + dependencyInfo.getFilename() + ":" + dependencyInfo.getSystemPath();
        return Hashing.sha256().hashString(key, StandardCharsets.UTF_8).toString();
    }

    public static boolean isEmptyDependency(DependencyInfo dependencyInfo) {
        return dependencyInfo.getAnalysisInputs() != null && dependencyInfo.getAnalysisInputs().isEmptyDependency();
    }

    /**
     * A scope holds no open file once built, so there is nothing to release; null is accepted.
     */
    public static void closeScope(AnalysisScope scope) {
    }

    /**
     * Native methods have no code to start a call graph from.
     */
    public static boolean isIgnored(MethodInfo method) {
        return method.isNative();
    }

    /**
     * Writes the call graph built for a vulnerability from the file name to the cache folder,
     * one "caller -> callee" line per call.
     */
    @SneakyThrows
    public static void saveCallGraph(AnalysisLibVulnerability vulnerability, String name, CallGraph callGraph, EffectiveUsageOptions options) {
        List<String> lines = new ArrayList<>();
        for (CallGraphNode node : callGraph) {
            for (Iterator<CallSite> sites = node.callSites(); sites.hasNext(); ) {
                for (CallGraphNode target : callGraph.getSuccessorsVia(node, sites.next())) {
                    lines.add(node.getName() + " -> " + target.getName());
                }
            }
        }
        Files.write(Paths.get(options.cacheDirectory, vulnerability.getVulnerability() + "_" + name + ".txt"), lines, StandardCharsets.UTF_8);
    }
}
