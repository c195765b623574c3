/*
 * Flow function for one block. It runs the analysis's node transfer over the block and joins the
 * result into the block's stored value. It reports CHANGED only when the result does not already
 * cover that value. Equality is by identity, and the hash depends on the block.
 */
package unnamed;

final class NodeFlowFunction extends FlowFunction {
  private final TransferFunction analysis;
  private final Block node;

  NodeFlowFunction(final TransferFunction analysis, final Block node) {
    super();
    this.analysis = analysis;
    this.node = node;
  }

  @Override
  public final String toString() { return "NODE-FLOW"; }

  @Override
  public final int hashCode() { return 9973 * this.node.hashCode(); }

  @Override
  public final boolean equals(Object other) { return this == other; }

  @Override
  public final byte flow(FlowInfo current, FlowInfo incoming) {
    final FlowValue val = (FlowValue) current;
    final FlowValue input = (FlowValue) incoming;
    final FlowValue value;
    if ((value = this.analysis.transferNode(input, this.node)).covers(val)) return NOT_CHANGED;
    val.join(value);

    return CHANGED;
  }
}
