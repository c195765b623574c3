package unnamed;

/**
 * The general parent for exception encountered during analysis
 */
public class AnalysisException3 extends RuntimeException {

	/**
	 * Keeps the underlying failure as the cause.
	 */
	public AnalysisException3(final String message, final Throwable cause) {
		super(message, cause);
	}

	public AnalysisException3(final String message) {
		super(message);
	}

}
