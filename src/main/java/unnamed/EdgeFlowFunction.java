/*
 * Flow function for one control-flow edge. It runs the analysis's edge transfer from the source
 * block toward the target and merges the result into the value stored for the edge. Equality is by
 * identity, while the hash combines both endpoints.
 */
package unnamed;

final class EdgeFlowFunction extends FlowFunction {
  private final TransferFunction analysis;
  private final Block sourceNode;
  private final Block targetNode;

  EdgeFlowFunction(final TransferFunction analysis, final Block sourceNode, final Block targetNode) {
    super();
    this.analysis = analysis;
    this.sourceNode = sourceNode;
    this.targetNode = targetNode;
  }

  @Override
  public final String toString() { return "EDGE-FLOW"; }

  @Override
  public final int hashCode() { return 9973 * (this.sourceNode.hashCode() ^ this.targetNode.hashCode()); }

  @Override
  public final boolean equals(Object other) { return this == other; }

  @Override
  public final byte flow(FlowInfo current, FlowInfo incoming) {
    final FlowValue val = (FlowValue) current;
    final FlowValue input = (FlowValue) incoming;
    final FlowValue value;

    // When the newly computed value covers the stored one, nothing is joined and NOT_CHANGED is
    // returned; otherwise it is joined in and CHANGED is returned.
    if ((value = this.analysis.transferEdge(input, this.sourceNode, this.targetNode)).covers(val)) return NOT_CHANGED;
    val.join(value);

    return CHANGED;
  }
}
