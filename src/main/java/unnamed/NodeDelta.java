/*
 * Holds the nodes found during a build: every node so far, and those found since the last clear.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public final class NodeDelta<N> {
    Set<N> allNodes = new HashSet<>();
    public Set<N> newNodes = new HashSet<>();
}
