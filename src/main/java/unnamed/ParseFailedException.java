package unnamed;

/**
 * A file could not be parsed.
 */
public class ParseFailedException extends RuntimeException {
    public ParseFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
