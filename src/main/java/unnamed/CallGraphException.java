package unnamed;

/**
 * A call graph could not be built.
 */
public class CallGraphException extends Exception {

    public CallGraphException(String message) {
        super(message);
    }
}
