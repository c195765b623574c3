package unnamed;

/**
 * An allocation site in the body of a call-graph node: its position and the type it allocates.
 */
public class GraphEdge {
    public final int pc;
    public final TypeDescriptor target;

    GraphEdge(int pc, TypeDescriptor target) {
        this.pc = pc;
        this.target = target;
    }

    public static GraphEdge of(int pc, TypeDescriptor target) {
        return new GraphEdge(pc, target);
    }
}
