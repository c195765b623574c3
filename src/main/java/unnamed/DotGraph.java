/*
 * A jgrapht directed graph of dependency nodes that also indexes each vertex by its key, so
 * getVertex and containsVertex look up by name without scanning the vertex set.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;

public final class DotGraph extends DefaultDirectedGraph<DependencyNode, DefaultEdge> {

    final Map<String, DependencyNode> verticesByName;

    public DotGraph(Class vertices) {
        super(vertices);
        verticesByName = new HashMap<>();
    }

    public DependencyNode getVertex(String name) {
        return verticesByName.get(name);
    }

    public boolean containsVertex(String name) {
        return verticesByName.containsKey(name);
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean putVertex(DependencyNode v) {
        // putIfAbsent keeps the first node seen for a key, so a second node with an equal key can
        // still enter the graph while getVertex keeps returning the first.
        verticesByName.putIfAbsent(v.getKey(), v);
        return super.addVertex(v);
    }

    @Override
    public boolean addVertex(DependencyNode vertex) {
        return putVertex(vertex);
    }

    @Override
    public boolean removeVertex(DependencyNode vertex) {
        // The two-argument remove drops the index entry only when it maps to this very node.
        verticesByName.remove(vertex.getKey(), vertex);
        return super.removeVertex(vertex);
    }
}
