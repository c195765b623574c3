package unnamed;

/**
 * An allocation site in the body of a call-graph node.
 */
public class GraphEdge {
}
