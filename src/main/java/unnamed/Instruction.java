package unnamed;

/**
 * One instruction of a block; it hands itself to the visitor of the running transfer.
 */
public interface Instruction {

    void execute(BlockContext context);
}
