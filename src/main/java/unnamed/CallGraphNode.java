package unnamed;

import java.util.Iterator;

/**
 * A node (a method in its context) of a call graph.
 */
public interface CallGraphNode {

    Iterator<CallSite> callSites();

    String getName();
}
