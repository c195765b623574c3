/*
 * Forward solver that creates one FlowValue per node and per edge, each bound to the owning
 * analysis and a block. It fills its worklist from the problem's entry points when seeding. The
 * value created for the entry node that equals block 0 is remembered and passed to getEntry when
 * seeding. The owner's onSolved runs after the base finish.
 */
package unnamed;

final class ForwardFlowSolver extends FlowSolver {
  private FlowValue entryValue;
  private DataFlowAnalysis owner;

  ForwardFlowSolver(final DataFlowAnalysis owner, final FlowProblem problem) {
    super(problem);
    this.owner = owner;
  }

  @Override
  public final void seedWorklist() {
    // entryValue is set only once createNodeValue has seen the entry block, so before that
    // getEntry receives null.
    super.reset(false);
    for (final SeedNode o : Iterables.of(this.getProblem().getEntry(this.entryValue)))
      this.enqueue(o);
  }

  @Override
  public final void finish() {
    super.finish();
    this.owner.onSolved();
  }

  @Override
  public final FlowInfo createEdgeValue(Object source, Object target) {
    final Block sourceNode = (Block) source;
    final Block targetNode = (Block) target;

    assert sourceNode != null;
    assert targetNode != null;

    return new FlowValue(this.owner, sourceNode);
  }

  @Override
  public final FlowInfo[] newValueArray(int size) { return new FlowValue[size]; }

  @Override
  public final FlowInfo createNodeValue(Object node, boolean isEntry) {
    final Block block = (Block) node;
    assert block != null;

    final FlowValue value = new FlowValue(this.owner, block);
    if (isEntry && block.equals(this.owner.graph.getBlock(0))) this.entryValue = value;
    return value;
  }
}
