package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.jgrapht.graph.DefaultDirectedGraph;

/**
 * Keeps a name index beside the jgrapht vertex set so that vertices can be looked up by key.
 */
public final class DependencyGraph extends DefaultDirectedGraph {

    final Map<String, StringNode> verticesByName;

    public DependencyGraph(Class vertices) {
        super(vertices);
        verticesByName = new HashMap<>();
    }

    public StringNode getVertex(String name) {
        return verticesByName.get(name);
    }

    public boolean containsVertex(String name) {
        return verticesByName.containsKey(name);
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean putVertex(StringNode v) {
        // If a key is already indexed, the first vertex stays in the index, but the graph still
        // tries to add the new one.
        verticesByName.putIfAbsent(v.getKey(), v);
        return super.addVertex(v);
    }

    @Override
    public boolean addVertex(Object vertex) {
        // Every vertex added through the base API must be a StringNode, or the cast throws.
        return putVertex((StringNode) vertex);
    }
}
