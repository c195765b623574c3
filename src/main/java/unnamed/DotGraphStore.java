package unnamed;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jgrapht.graph.DefaultEdge;

/**
 * Reads and writes DOT graphs as the exporters write them ("a" -> "b (lib.jar)"; lines, //
 * comments) and keeps the graphs read, by file, for one analysis.
 */
public final class DotGraphStore {
    private static final Pattern EDGE = Pattern.compile("\"([^\"]*)\"\\s*->\\s*\"([^\"]*)\"");
    private static final Pattern NODE = Pattern.compile("^\\s*\"([^\"]*)\"\\s*;?\\s*$");

    public String directory;
    public final Map<String, DotGraph> graphsByName = new HashMap<>();

    public DotGraph loadGraph(String dotPath) {
        return graphsByName.computeIfAbsent(dotPath, path -> {
            try {
                return readGraph(path);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    public static DotGraph readGraph(String dotPath) throws IOException {
        DotGraph graph = new DotGraph(DefaultEdge.class);
        for (String line : Files.readAllLines(Paths.get(dotPath), StandardCharsets.UTF_8)) {
            String text = line.trim();
            if (text.startsWith("//")) {
                continue;
            }
            Matcher edge = EDGE.matcher(text);
            if (edge.find()) {
                DependencyNode source = vertexOf(graph, edge.group(1));
                DependencyNode target = vertexOf(graph, edge.group(2));
                if (!source.equals(target)) {
                    graph.addEdge(source, target);
                }
                continue;
            }
            Matcher node = NODE.matcher(text);
            if (node.find()) {
                vertexOf(graph, node.group(1));
            }
        }
        return graph;
    }

    private static DependencyNode vertexOf(DotGraph graph, String key) {
        DependencyNode vertex = graph.getVertex(key);
        if (vertex == null || !graph.vertexSet().contains(vertex)) {
            vertex = new DependencyNode(key, graph);
            graph.putVertex(vertex);
        }
        return vertex;
    }

    public static void writeGraph(String dotPath, DotGraph graph) throws IOException {
        File file = new File(dotPath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            writer.write("digraph \"" + trimSuffix(file.getName().replace(".dot", "")) + "\" {\n");
            for (DefaultEdge edge : graph.edgeSet()) {
                writer.write("   " + graph.getEdgeSource(edge).quotedValue() + " -> " + graph.getEdgeTarget(edge).quotedValue() + ";\n");
            }
            for (DependencyNode vertex : graph.vertexSet()) {
                if (graph.degreeOf(vertex) == 0) {
                    writer.write("   " + vertex.quotedValue() + ";\n");
                }
            }
            writer.write("}\n");
        }
    }

    /**
     * Cuts a trailing "(...)" part, so "l.Lib (lib.jar)" gives "l.Lib" and "m(lib)" gives "m".
     */
    public static String trimSuffix(String name) {
        int open = name.indexOf('(');
        return open < 0 ? name : name.substring(0, open).trim();
    }
}
