package unnamed;

import com.ibm.wala.ipa.callgraph.CallGraphBuilder;
import com.ibm.wala.ipa.callgraph.CallGraphBuilderCancelException;
import com.ibm.wala.util.MonitorUtil.IProgressMonitor;

/**
 * A pointer analysis that builds the call graph of a scope from the entries of its options.
 */
public class PointerAnalysis extends AnalysisBuilder {
    private final CallGraphBuilder<?> builder;
    private final AnalysisScope scope;

    PointerAnalysis(CallGraphBuilder<?> builder, AnalysisScope scope) {
        this.builder = builder;
        this.scope = scope;
    }

    /**
     * @param monitor reports progress and can cancel the construction; may be null
     */
    public CallGraph makeCallGraph(AnalysisOptions options, IProgressMonitor monitor) throws CallGraphBuilderCancelException {
        return new CallGraphImpl(builder.makeCallGraph(options.toOptions(scope), monitor));
    }
}
