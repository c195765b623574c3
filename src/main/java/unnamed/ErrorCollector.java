/*
 * Implements Rhino's ErrorReporter by collecting parse errors as formatted strings instead of
 * throwing them. ScriptEdgeProvider.parseScript installs it on its compiler environment.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

final class ErrorCollector implements ErrorReporter {
    private Set<String> errors = new HashSet<>();
    
    @Override
    public final void error(final String message, final String sourceURI, final int line, final String lineText,
            final int lineOffset) {
        // Formats each entry as "message: uri@line: lineText" and drops lineOffset; the set keeps
        // only one copy of identical reports.
        this.errors.add(message + ": " + sourceURI + "@" + line + ": " + lineText);
    }

    @Override
    public final EvaluatorException runtimeError(final String message, final String sourceURI, final int line,
            final String lineText, final int lineOffset) {
        error(message, sourceURI, line, lineText, lineOffset);
        // Records the error like a plain error and returns null instead of an exception object.
        return null;
    }

    @Override
    public final void warning(final String message, final String sourceURI, final int line, final String lineText,
            final int lineOffset) {
    }
}
