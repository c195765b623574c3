package unnamed;

/**
 * The general parent for exception encountered during analysis
 */
public class AnalysisException extends RuntimeException {

	/**
	 * Keeps the underlying failure as the cause.
	 */
	public AnalysisException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public AnalysisException(final String message) {
		super(message);
	}

}
