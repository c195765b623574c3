package unnamed;

/**
 * The calling context a method's code is built for.
 */
public interface CallingContext {

    /**
     * The item the context holds under the key; null when it holds none.
     */
    default TypeValue resolve(TypeKey key) {
        return null;
    }
}
