package unnamed;

/**
 * Carries an {@link AnalysisException} where no checked exception may be thrown.
 */
public class AnalysisRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AnalysisRuntimeException(AnalysisException cause) {
        super(cause);
    }
}
