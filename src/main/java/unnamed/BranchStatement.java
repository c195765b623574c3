package unnamed;

/**
 * An allocation: defines a new object of the allocation site's type; for an array it uses the
 * array's length.
 */
public class BranchStatement extends Statement {
    public final AllocationSite invocation;

    public BranchStatement(int index, int def, AllocationSite invocation, int... lengths) {
        super(index, def, lengths);
        this.invocation = invocation;
    }
}
