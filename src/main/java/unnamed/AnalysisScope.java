package unnamed;

/**
 * The class sources of one analysis (the application, its libraries and the JDK), over WALA's
 * analysis scope.
 */
public class AnalysisScope {
    final com.ibm.wala.ipa.callgraph.AnalysisScope scope;

    AnalysisScope(com.ibm.wala.ipa.callgraph.AnalysisScope scope) {
        this.scope = scope;
    }

    @Override
    public String toString() {
        return scope.toString();
    }
}
