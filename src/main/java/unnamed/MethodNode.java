package unnamed;

/**
 * A method as the analysis caches its code: a class file's method, a script function or a
 * resolution.
 */
public interface MethodNode {

    boolean isAbstract();

    boolean isNative();

    /**
     * The source line of the instruction at the index; -1 when it is not known.
     */
    default int getValueNumber(int instructionIndex) {
        return -1;
    }
}
