package unnamed;

/**
 * Thrown when a call to {@link AccessoryFileLocator} fails.
 */
public final class FileMappingException extends RuntimeException {

    /**
     * Create a new instance of this exception.
     */
    public FileMappingException() {
    }

    /**
     * Create a new instance of this exception with the given message.
     */
    public FileMappingException(String message) {
        super(message);
    }

    /**
     * Create a new instance of this exception wrapping the given exception and
     * having the given message.
     */
    public FileMappingException(String message, Throwable cause) {
        super(message, cause);
    }
}
