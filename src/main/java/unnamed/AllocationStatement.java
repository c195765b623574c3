package unnamed;

/**
 * An allocation: defines a new object of the allocation site's type; for an array it uses the
 * array's length.
 */
public class AllocationStatement extends Statement {
    public final GraphEdge site;

    public AllocationStatement(int index, int def, GraphEdge site, int... lengths) {
        super(index, def, lengths);
        this.site = site;
    }
}
