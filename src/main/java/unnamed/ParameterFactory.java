package unnamed;

/**
 * Makes the instructions of a language's method summaries.
 */
public final class ParameterFactory {

    public Parameter create(int index, int value, int size) {
        return new Parameter(index, value, size);
    }
}
