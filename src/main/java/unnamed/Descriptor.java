package unnamed;

/**
 * A position in a method's code: the index of an instruction.
 */
public class Descriptor {
    public int instructionIndex;

    public Descriptor() {
    }

    public Descriptor(int instructionIndex) {
        this.instructionIndex = instructionIndex;
    }
}
