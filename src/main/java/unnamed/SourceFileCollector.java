package unnamed;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jgrapht.graph.DefaultEdge;

/**
 * The imprecise reachability step: reads the DOT graphs exported into a folder and returns each
 * library file the graphs call into ("Name (lib.jar)" targets) with the names used in it.
 */
public final class SourceFileCollector {
    private static final Pattern LIBRARY = Pattern.compile("\\(([^()]+)\\)\\s*$");

    public Map<SourceFile, Set<String>> collect(String dotDir, DotGraphStore dotGraphStore, Map<Path, String> pathToSha1) {
        Map<String, Path> libraryByName = new HashMap<>();
        pathToSha1.keySet().forEach(path -> libraryByName.putIfAbsent(path.toFile().getName(), path));
        Map<SourceFile, Set<String>> result = new HashMap<>();
        File[] dotFiles = new File(dotDir != null ? dotDir : dotGraphStore.directory).listFiles((dir, name) -> name.endsWith(".dot"));
        if (dotFiles == null) {
            return result;
        }
        for (File dotFile : dotFiles) {
            DotGraph graph = dotGraphStore.loadGraph(dotFile.getAbsolutePath());
            for (DefaultEdge edge : graph.edgeSet()) {
                String target = graph.getEdgeTarget(edge).getKey();
                Matcher library = LIBRARY.matcher(target);
                if (library.find() && libraryByName.containsKey(library.group(1).trim())) {
                    result.computeIfAbsent(new SourceFile(libraryByName.get(library.group(1).trim())), k -> new HashSet<>())
                            .add(DotGraphStore.trimSuffix(target));
                }
            }
        }
        return result;
    }
}
