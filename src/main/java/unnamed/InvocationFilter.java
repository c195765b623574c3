/*
 * Decides which types and imports the analysis follows. filterType and filterImport judge a node
 * against the current state, and filterType also receives the invocation. acceptsImport and
 * acceptsType judge the node on its own.
 */
package unnamed;

import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

public interface InvocationFilter
{
    boolean filterType(final TypeAnalysisState current,
                       final ARType type,
                       final ARInvocation invocation);

    boolean filterImport(final TypeAnalysisState current,
                         final Import importNode);

    boolean acceptsImport(final Import importNode);

    boolean acceptsType(final ARType type);
}
