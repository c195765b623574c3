package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * A call graph: its nodes, its entry nodes, and the nodes a call site of a node calls. The graph
 * operations that a kind of graph does not offer throw UnsupportedOperationException.
 */
public interface CallGraph extends Iterable<CallGraphNode> {

    Set<CallGraphNode> getSuccessorsVia(CallGraphNode node, CallSite callSite);

    /**
     * The nodes of the methods the graph was built from.
     */
    default Collection<CallGraphNode> getEntryNodes() {
        return getVertices();
    }

    /**
     * The nodes of the methods the graph was built from.
     */
    default Collection<CallGraphNode> getVertices() {
        throw new UnsupportedOperationException();
    }

    default ClassHierarchy getClassHierarchy() {
        throw new UnsupportedOperationException();
    }

    default Iterator<CallSite> getEdgeLabels(CallGraphNode from, CallGraphNode to) {
        throw new UnsupportedOperationException();
    }

    default int getMaxDegree() {
        throw new UnsupportedOperationException();
    }

    default Iterator<CallGraphNode> getIteratorFor(NodeSet subset) {
        throw new UnsupportedOperationException();
    }

    default int getVertexCount() {
        throw new UnsupportedOperationException();
    }

    default void addVertex(Object vertex) {
        throw new UnsupportedOperationException();
    }

    default boolean containsVertex(Object vertex) {
        throw new UnsupportedOperationException();
    }

    default void removeVertex(Object vertex) {
        throw new UnsupportedOperationException();
    }

    default void removeEdge(Object edge) {
        throw new UnsupportedOperationException();
    }

    default boolean containsEdge(Object from, Object to) {
        throw new UnsupportedOperationException();
    }

    default void addEdge(Object edge) {
        throw new UnsupportedOperationException();
    }

    default void addEdge(Object from, Object to) {
        throw new UnsupportedOperationException();
    }

    default int getDegree(Object vertex) {
        throw new UnsupportedOperationException();
    }

    default Iterator getOutgoingIterator(Object vertex) {
        throw new UnsupportedOperationException();
    }

    default int getInDegree(Object vertex) {
        throw new UnsupportedOperationException();
    }

    default Iterator getIncomingIterator(Object vertex) {
        throw new UnsupportedOperationException();
    }

    default Object getNodeAt(int index) {
        throw new UnsupportedOperationException();
    }

    default int getOutDegree(Object vertex) {
        throw new UnsupportedOperationException();
    }
}
