package unnamed;

/**
 * A basic block of a {@link ControlFlowGraph}: the instructions from start to end, both
 * included.
 */
public class Block {

    private final int start;
    private final int end;
    private final boolean catchBlock;

    public Block(int start, int end, boolean catchBlock) {
        this.start = start;
        this.end = end;
        this.catchBlock = catchBlock;
    }

    public final int getStart() {
        return start;
    }

    public final int getEnd() {
        return end;
    }

    /**
     * A block that starts an exception handler; its first entry comes from the merger.
     */
    public final boolean isCatchBlock() {
        return catchBlock;
    }
}
