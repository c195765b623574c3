package unnamed;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Depth-first search over the calls of a call graph, from one node to the first node the target
 * test accepts.
 */
public final class PathFinder<T> {
    private final CallGraph callGraph;
    private final T source;
    private final Predicate<T> target;

    public PathFinder(CallGraph callGraph, T source, Predicate<T> target) {
        this.callGraph = callGraph;
        this.source = source;
        this.target = target;
    }

    /**
     * @return the nodes from the source to the accepted node, both included, or null when none is
     * reached
     */
    public List<T> findPath() {
        LinkedList<T> path = new LinkedList<>();
        return search(source, path, new HashSet<>()) ? path : null;
    }

    @SuppressWarnings("unchecked")
    private boolean search(T node, LinkedList<T> path, Set<T> visited) {
        if (!visited.add(node)) {
            return false;
        }
        path.addLast(node);
        if (target.test(node)) {
            return true;
        }
        CallGraphNode caller = (CallGraphNode) node;
        Iterator<CallSite> callSites = caller.callSites();
        while (callSites.hasNext()) {
            for (CallGraphNode callee : callGraph.getSuccessorsVia(caller, callSites.next())) {
                if (search((T) callee, path, visited)) {
                    return true;
                }
            }
        }
        path.removeLast();
        return false;
    }
}
