package unnamed;

/**
 * An instruction of a method summary: at instruction index, it returns value number value, whose
 * type takes size slots (0 for void, 2 for long and double).
 */
public final class ReturnInstruction {
    final int index;
    final int value;
    final int size;

    ReturnInstruction(int index, int value, int size) {
        this.index = index;
        this.value = value;
        this.size = size;
    }
}
