package unnamed;

import java.util.Set;

/**
 * A call graph: its nodes, and the nodes a call site of a node calls.
 */
public interface CallGraph extends Iterable<CallGraphNode> {

    Set<CallGraphNode> getSuccessorsVia(CallGraphNode node, CallSite callSite);
}
