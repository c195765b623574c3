/*
 * Rhino error reporter that gathers error and runtime-error messages into a set instead of
 * printing them, and drops warnings; callers read errors after parsing.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

final class CollectingErrorReporter implements ErrorReporter {

	Set<String> errors = new HashSet<>();

	public CollectingErrorReporter() {
	}

	@Override
	public final void warning(final String message, final String sourceName, final int line, final String lineSource, final int lineOffset) {
	}

	@Override
	public final void error(final String message, final String sourceName, final int line, final String lineSource, final int lineOffset) {
		// Each entry has the form message: source@line: lineSource, so the same error reported
		// again at the same line collapses into one entry, and lineOffset is not recorded.
		errors.add(message + ": " + sourceName + "@" + line + ": " + lineSource);
	}

	@Override
	public final EvaluatorException runtimeError(final String message, final String sourceName, final int line, final String lineSource, final int lineOffset) {
		error(message, sourceName, line, lineSource, lineOffset);
		// The engine throws the returned exception; the error is collected as well.
		return new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
	}

}
