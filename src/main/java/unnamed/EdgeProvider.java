package unnamed;

import java.util.Collections;
import java.util.Iterator;

/**
 * Gives the allocation sites (edges) and call sites of a call-graph node.
 */
public interface EdgeProvider {

    /**
     * A node carries only its call sites, so it has no allocation sites to give.
     */
    default Iterator<AllocationSite> getAllocationSites(CallGraphNode node) {
        return Collections.emptyIterator();
    }

    default Iterator<CallSite> getCallSites(CallGraphNode node) {
        return node.callSites();
    }

    default boolean isRoot(CallGraphNode node) {
        return false;
    }

    default boolean matchesEdge(CallGraphNode toNode, ClassInfo clazz) {
        return false;
    }
}
