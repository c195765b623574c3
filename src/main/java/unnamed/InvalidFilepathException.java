/*
 * Unchecked exception that parse throws for a null or empty path.
 */
package unnamed;

public final class InvalidFilepathException extends RuntimeException {

    public InvalidFilepathException(String message) {
        super(message);
    }
}
