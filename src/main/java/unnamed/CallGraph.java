package unnamed;

import java.util.Collection;
import java.util.Set;

/**
 * A call graph: its nodes, its entry nodes, and the nodes a call site of a node calls.
 */
public interface CallGraph extends Iterable<CallGraphNode> {

    Set<CallGraphNode> getSuccessorsVia(CallGraphNode node, CallSite callSite);

    /**
     * The nodes of the methods the graph was built from.
     */
    Collection<CallGraphNode> getEntryNodes();
}
