package unnamed;

/**
 * One instruction of a block; it hands itself to the visitor of the running transfer.
 */
public interface Instruction {

    void execute(BlockContext context);

    /**
     * The instruction as text, with the names and constants of its values from the symbol table.
     */
    default String toString(ConstantTable symbolTable) {
        return toString();
    }
}
