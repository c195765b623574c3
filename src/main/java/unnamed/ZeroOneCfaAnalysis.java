package unnamed;

import com.ibm.wala.ipa.callgraph.CallGraphBuilder;

/**
 * The 0-1-CFA pointer analysis: one abstract object per allocation site, none per call site.
 */
public class ZeroOneCfaAnalysis extends PointerAnalysis {

    ZeroOneCfaAnalysis(CallGraphBuilder<?> builder, AnalysisScope scope) {
        super(builder, scope);
    }
}
