/*
 * Adapts a MethodCallGraph to the CallGraph interface by reading from two graphs. getVertices
 * reports the roots of rootGraph, while iteration, successor queries and outgoing iterators walk
 * the vertices and edges of callGraph. getSuccessorsVia narrows the successors using the callSites
 * map that MethodCallGraphBuilder fills beside each edge. Node arguments are cast to MethodVertex
 * or looked up through the graph's method-to-vertex map.
 */
package unnamed;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jgrapht.Graphs;

/**
 * Exposes a MethodCallGraph through the CallGraph interface; the vertex set comes from the root graph,
 * edges from callGraph.
 */
public final class CallGraphView implements CallGraph {

    private MethodCallGraph callGraph;
    private MethodCallGraph rootGraph;

    public CallGraphView(final MethodCallGraph rootGraph, final MethodCallGraph callGraph) {
        this.rootGraph = rootGraph;
        this.callGraph = callGraph;
    }

    @Override
    public final Collection<CallGraphNode> getVertices() {
        // Copies the root set into a new HashSet, so changes to the returned collection do not
        // reach the graph.
        return Sets.newHashSet(this.rootGraph.roots);
    }

    @Override
    public final ClassHierarchy getClassHierarchy() {
        throw new UnsupportedOperationException();
    }

    private static Iterator<CallGraphNode> toNodeIterator(
            final Collection<MethodVertex> reached) {
        // The cast is applied lazily as the iterator advances, one vertex at a time.
        return reached.stream().map(vertex -> (CallGraphNode) vertex).iterator();
    }

    @Override
    public final Set<CallGraphNode> getSuccessorsVia(final CallGraphNode node,
            final CallSite callSite) {
        // The node must be a MethodVertex, or the cast throws ClassCastException. A successor is
        // kept only if the call-site set recorded for the pair (node, successor) contains
        // callSite. A node with no call-site map yields an empty set.
        return Graphs
                .successorListOf(callGraph, (MethodVertex) node).stream().filter(successor -> {
                    Map<MethodVertex, Set<CallSite>> map = null;
                    if((map = this.callGraph.callSites.get(node)) ==
                            null)
                        return false;
                    // The builder's registerEdge adds the call-site entry whenever it adds an
                    // edge, so every edge in a built graph has a set here.
                    return(map.get(successor).contains(callSite));
                }).collect(Collectors.toSet());
    }

    @Override
    public final Iterator<CallSite> getEdgeLabels(final CallGraphNode from,
            final CallGraphNode to) {
        return null;
    }

    @Override
    public final int getMaxDegree() {
        return 0;
    }

    @Override
    public final Iterator<CallGraphNode> getIteratorFor(final NodeSet subset) {
        return null;
    }

    @Override
    public final Iterator<CallGraphNode> iterator() {
        // Iterates every vertex of callGraph, not only the roots, so it can yield more nodes than
        // getVertices returns.
        return toNodeIterator(this.callGraph.vertexSet());
    }

    @Override
    public final int getVertexCount() {
        return 0;
    }

    @Override
    public final void addVertex(final Object vertex) {
     }

    @Override
    public final boolean containsVertex(final Object vertex) {
        return false;
    }

    @Override
    public final void removeVertex(final Object vertex) {
     }

    @Override
    public final void removeEdge(final Object edge) {
     }

    @Override
    public final boolean containsEdge(final Object from, final Object to) {
        return false;
    }

    @Override
    public final void addEdge(final Object edge) {
     }

    @Override
    public final void addEdge(final Object from, final Object to) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int getDegree(final Object vertex) {
        return 0;
    }

    @Override
    public final Iterator getOutgoingIterator(final Object vertex) {
        final CallGraphNode node = (CallGraphNode) vertex;
        MethodVertex from;
        // A node that is not a MethodVertex is mapped back through its method; a method that was
        // never registered gives null here.
        if (node instanceof MethodVertex) {
            from = (MethodVertex) node;
        } else {
            from = this.callGraph.getVertex(node.getMethod());
        }

        return toNodeIterator(Graphs.successorListOf(this.callGraph, from));
    }

    @Override
    public final int getInDegree(final Object vertex) {
        return 0;
    }

    @Override
    public final Iterator getIncomingIterator(final Object vertex) {
        return null;
    }

    @Override
    public final Object getNodeAt(final int i) {
        return null;
    }

    @Override
    public final int getOutDegree(final Object vertex) {
        return 0;
    }

}
