package unnamed;

/**
 * Thrown when a run is given no dependency to analyze.
 */
public final class NoDependenciesException extends RuntimeException {
    public NoDependenciesException(String message) {
        super(message);
    }
}
