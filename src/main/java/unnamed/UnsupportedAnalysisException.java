/*
 * Unchecked analysis exception carrying only a message, for unsupported cases.
 */
package unnamed;

public final class UnsupportedAnalysisException extends AnalysisException {
	/**
	 * Constructs the exception
	 */
	public UnsupportedAnalysisException(final String message) {
		super(message);
	}
}
