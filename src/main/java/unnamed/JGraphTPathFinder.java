/*
 * Walks a graph depth-first from a set of start vertices until a listener reports that one target
 * vertex, compared by equals, was reached.
 */
package unnamed;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.jgrapht.Graph;
import org.jgrapht.traverse.DepthFirstIterator;

public final class JGraphTPathFinder<N, E> {
    private final Graph<N, E> graph;

    public JGraphTPathFinder(Graph<N, E> graph){
        this.graph = graph;
    }

    public final List<N> findPath(Collection<N> collection, N compared){
        DepthFirstIterator iterator;
        ReachableVertexTracker<N, E> tracker =
                new ReachableVertexTracker<>(vertex -> vertex.equals(compared), this.graph);

        (iterator = new DepthFirstIterator<>(this.graph, collection)).addTraversalListener(tracker);

        while(iterator.hasNext() && !tracker.foundMatch){
            iterator.next();
        }

        // On a match the tracker's stack is copied into a new list; null means the traversal ended
        // with no match.
        if(tracker.foundMatch) return Lists.newArrayList(tracker.stack);

        return null;
    }
}
