/*
 * InvocationFilter whose four checks return true for every input, ignoring state, type, invocation
 * and import; PythonTypeAnalyzer installs it when no filter is given.
 */
package unnamed;

import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * Allows all invocations.
 */
public final class AllowAllTypeFilter implements InvocationFilter {
    /**
     * Because this is always true, PythonTypeAnalyzer.canInvoke rejects only LazyARFile types that
     * are not ready.
     */
    @Override
    public final boolean filterType(TypeAnalysisState s, ARType type, ARInvocation invocation) {
        return true;
    }

    @Override
    public final boolean filterImport(TypeAnalysisState s, Import annotation) {
        return true;
    }

    @Override
    public final boolean acceptsType(ARType type) {
        return true;
    }

    @Override
    public final boolean acceptsImport(Import annotation) {
        return true;
    }
}
