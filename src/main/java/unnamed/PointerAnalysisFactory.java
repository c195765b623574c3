package unnamed;

import com.ibm.wala.classLoader.Language;
import com.ibm.wala.ipa.callgraph.impl.Util;

public final class PointerAnalysisFactory {

    private PointerAnalysisFactory() {
    }

    /**
     * A 0-1-CFA analysis of the Java code of the scope.
     */
    public static PointerAnalysis create(AnalysisOptions options, IRCache selector, ClassHierarchy classHierarchy, AnalysisScope scope) {
        return new ZeroOneCfaAnalysis(Util.makeZeroOneCFABuilder(Language.JAVA, options.toOptions(scope), selector.cache, classHierarchy.hierarchy), scope);
    }
}
