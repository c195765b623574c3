/*
 * Supplies the solver with flow functions for each node and each edge. Each is a new wrapper
 * around the same transfer function, and all share the node provider built from the merger. The
 * problem is always treated as forward.
 */
package unnamed;

final class FlowFunctionFactory implements FlowFunctions {
  private final TransferFunction analysis;
  private final NodeProvider inputProvider;

  FlowFunctionFactory(final TransferFunction analysis, final NodeProvider inputProvider) {
    super();
    this.analysis = analysis;
    this.inputProvider = inputProvider;
  }

  @Override
  public final boolean isForward() { return true; }

  /**
   * The analysis can mark the whole problem as a boundary by returning true from hasEdgeTransfers.
   */
  @Override
  public final boolean isBoundary() { return this.analysis.hasEdgeTransfers(); }

  @Override
  public final ValueProvider<FlowValue> getNodeProvider() { return this.inputProvider; }

  @Override
  public final FlowFunction getEdgeFlow(Object source, Object target) {
    final Block sourceNode = (Block) source;
    final Block targetNode = (Block) target;
    return new EdgeFlowFunction(this.analysis, sourceNode, targetNode);
  }

  @Override
  public final FlowFunction getNodeFlow(Object node) {
    final Block block = (Block) node;
    return new NodeFlowFunction(this.analysis, block);
  }
}
