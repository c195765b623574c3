package unnamed;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jgrapht.graph.DefaultEdge;

/**
 * The imprecise reachability step of .NET: reads the type graphs the exporter wrote into a folder
 * (one per assembly, "key.dll.dot": its own types by name, other assemblies' types named
 * "Type(assembly key)") and returns each assembly whose types are used, named by its key, with the
 * types used in it.
 */
public final class ImpreciseEntryCollector {
    private static final Pattern ASSEMBLY = Pattern.compile("\\(([^()]+)\\)\\s*$");
    private static final String SUMMARY_DOT = "summary.dot";

    public Map<SourceFile, Set<String>> collect(String dotDir, DotGraphStore dotGraphStore, Map<Path, String> pathToSha1) {
        Map<SourceFile, Set<String>> result = new HashMap<>();
        Map<String, SourceFile> assemblies = new HashMap<>();
        File[] dotFiles = new File(dotDir != null ? dotDir : dotGraphStore.directory).listFiles((dir, name) -> name.endsWith(".dot") && !name.equals(SUMMARY_DOT));
        if (dotFiles == null) {
            return result;
        }
        for (File dotFile : dotFiles) {
            DotGraph graph = dotGraphStore.loadGraph(dotFile.getAbsolutePath());
            for (DefaultEdge edge : graph.edgeSet()) {
                String target = graph.getEdgeTarget(edge).getKey();
                String callee = assemblyOf(target);
                if (callee == null) {
                    callee = ownAssembly(dotFile.getName());
                }
                if (callee != null) {
                    SourceFile assembly = assemblies.computeIfAbsent(callee, key -> new SourceFile(Paths.get(dotFile.getParent(), key)));
                    result.computeIfAbsent(assembly, k -> new HashSet<>()).add(DotGraphStore.trimSuffix(target));
                }
            }
        }
        return result;
    }

    /**
     * "My.Lib.dll.dot" gives "My.Lib"; null for a file not named so.
     */
    private static String ownAssembly(String dotFileName) {
        return dotFileName.endsWith(".dll.dot") ? dotFileName.substring(0, dotFileName.length() - ".dll.dot".length()) : null;
    }

    private static String assemblyOf(String label) {
        Matcher matcher = ASSEMBLY.matcher(label);
        return matcher.find() ? matcher.group(1).trim() : null;
    }
}
