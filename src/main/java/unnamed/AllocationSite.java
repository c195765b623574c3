package unnamed;

/**
 * An allocation site in the body of a call-graph node: its position and the type it allocates.
 */
public class AllocationSite {
    public final int pc;
    public final TypeDescriptor target;

    AllocationSite(int pc, TypeDescriptor target) {
        this.pc = pc;
        this.target = target;
    }

    public static AllocationSite of(int pc, TypeDescriptor target) {
        return new AllocationSite(pc, target);
    }
}
