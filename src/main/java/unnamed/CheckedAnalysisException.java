package unnamed;

/**
 * A checked exception that carries only a message.
 */
public final class CheckedAnalysisException extends Exception {
    public CheckedAnalysisException(String message) {
        super(message);
    }
}
