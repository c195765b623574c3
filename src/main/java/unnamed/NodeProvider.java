package unnamed;

/**
 * Merges the values flowing into a block with a {@link Merger}.
 */
public final class NodeProvider extends ValueProvider<FlowValue> {

    private final Merger merger;

    public NodeProvider(Merger merger) {
        this.merger = merger;
    }

    @Override
    public byte evaluate(FlowValue lhs, FlowValue[] rhs) {
        Block block = lhs.block;
        boolean changed = block.isCatchBlock()
                ? DataFlowAnalysis.mergeWithInitialEntry(lhs, rhs, block, merger)
                : DataFlowAnalysis.mergeWithEntries(lhs, rhs, block, merger);
        return changed ? CHANGED : NOT_CHANGED;
    }

    /**
     * A catch block with one predecessor still takes its first entry from the merger.
     */
    @Override
    public boolean isUnaryNoOp() {
        return false;
    }

    @Override
    public int hashCode() {
        return 72223 * merger.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NodeProvider && ((NodeProvider) other).merger.equals(merger);
    }

    @Override
    public String toString() {
        return "MERGE";
    }
}
