/*
 * Directed call graph of MethodVertex nodes joined by CallEdge edges. register keeps a map from
 * each method to its vertex and back. callSites records, for each caller and callee pair, the set
 * of call sites that produced their edge. MethodCallGraphBuilder fills both, and CallGraphView
 * reads roots, callSites and getVertex.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.jgrapht.graph.DefaultDirectedGraph;
import org.slf4j.LoggerFactory;

public class MethodCallGraph extends DefaultDirectedGraph<MethodVertex, CallEdge> {

    private static Supplier<CallEdge> edgeSupplier = CallEdge::new;
    private static Supplier<MethodVertex> vertexSupplier = new VertexSupplier();
    Set<MethodVertex> roots;
    private final Map<MethodVertex, MethodNode> vertexToMethod = new HashMap<>();
    private final Map<MethodNode, MethodVertex> methodToVertex = new HashMap<>();

    /**
     * Maps caller to callee to call sites; it is filled by the builder's registerEdge in step with
     * addEdge.
     */
    Map<MethodVertex, Map<MethodVertex, Set<CallSite>>> callSites = new HashMap<>();

    static {
        LoggerFactory.getLogger(MethodCallGraph.class);
    }

    public MethodCallGraph(final Set<MethodVertex> roots) {
        super(vertexSupplier, edgeSupplier, false);
        this.roots = roots;
    }

    final void register(final MethodVertex methodVertex,
            final MethodNode method) {
        // The maps change only when the vertex is new, so a second method registered under an
        // equal vertex is not recorded.
        if (addVertex(methodVertex)) {
            vertexToMethod.putIfAbsent(methodVertex, method);
            methodToVertex.put(method, methodVertex);
        }
    }

    final MethodVertex getVertex(final MethodNode m) {
        // Returns null for a method that was never registered.
        return methodToVertex.get(m);
    }
}
