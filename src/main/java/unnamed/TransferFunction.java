package unnamed;

/**
 * Computes the flow through a block and, if {@link #hasEdgeTransfers()} is true, along each edge.
 */
public interface TransferFunction {

    /**
     * @return true if flows along edges are computed as well
     */
    boolean hasEdgeTransfers();

    FlowValue transferNode(FlowValue input, Block node);

    FlowValue transferEdge(FlowValue input, Block source, Block target);
}
