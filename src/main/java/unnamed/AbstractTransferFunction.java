/*
 * Base for transfer functions that push a flow value through the instructions of one block. Both
 * transfer methods copy the incoming value into currentValue, run every instruction from the
 * block's start index to its end index inclusive, and return the changed copy. Subclasses supply
 * the instruction array and, through setup, the visitors those instructions execute against.
 * currentIndex and edgeTarget are shared state that those visitors can read while a transfer runs.
 */
package unnamed;

public abstract class AbstractTransferFunction implements TransferFunction, Described {
  final ControlFlowGraph cfg;
  public FlowValue currentValue;
  private Transfer transfer;
  private BlockContext context;
  private int currentIndex = 0;
  private Block edgeTarget;

  public AbstractTransferFunction(final ControlFlowGraph graph) { this.cfg = graph; }

  protected final void setup(final Transfer transfer, final BlockContext context) {
    this.transfer = transfer;
    this.context = context;
  }

  @Override
  public boolean hasEdgeTransfers() { return false; }

  @Override
  public final FlowValue transferNode(FlowValue outputValue, Block node) {
    // Copying leaves the solver's stored input untouched, since the instructions change
    // currentValue in place.
    this.currentValue = outputValue.copy();
    this.edgeTarget = null;
    final Instruction[] blocks = this.getBlocks();

    for (int i = node.getStart(); i <= node.getEnd(); i++) {
      this.currentIndex = i;
      blocks[i].execute(this.transfer);
    }

    return this.currentValue;
  }

  @Override
  public final FlowValue transferEdge(FlowValue outputValue, Block source, Block target) {
    this.currentValue = outputValue.copy();
    // Edge transfers record their target so the visitors can tell which successor they are
    // computing for; node transfers clear it to null.
    this.edgeTarget = target;
    final Instruction[] blocks = this.getBlocks();

    for (int i = source.getStart(); i <= source.getEnd(); i++) {
      this.currentIndex = i;
      // Edge transfers execute against the context rather than the transfer visitor, so setup must
      // have supplied both before either method runs.
      blocks[i].execute(this.context);
    }

    return this.currentValue;
  }

  public final int getCurrentIndex() { return this.currentIndex; }

  public final int getCurrentLine() { return this.cfg.getLineNumber(this.currentIndex); }

  protected final Block getEdgeTarget() { return this.edgeTarget; }

  public abstract Instruction[] getBlocks();
}
