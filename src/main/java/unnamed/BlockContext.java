package unnamed;

/**
 * Visits the instructions of a block while a flow is computed; used for the flow along an edge.
 */
public interface BlockContext {

    void visit(Instruction instruction);
}
