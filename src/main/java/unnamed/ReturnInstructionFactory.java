package unnamed;

/**
 * Makes the instructions of a language's method summaries.
 */
public final class ReturnInstructionFactory {

    public ReturnInstruction create(int index, int value, int size) {
        return new ReturnInstruction(index, value, size);
    }
}
