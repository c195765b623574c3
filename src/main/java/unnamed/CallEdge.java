/*
 * Edge type of MethodCallGraph; it adds no fields or behavior to DefaultEdge.
 */
package unnamed;

import org.jgrapht.graph.DefaultEdge;

public final class CallEdge extends DefaultEdge {
}
