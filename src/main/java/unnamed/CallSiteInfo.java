package unnamed;

/**
 * The code of a method built for a context, with the options it was built with.
 */
public class CallSiteInfo {
    public final AnalysisOptions options;
    /**
     * The code's blocks, with its instructions by instruction index.
     */
    public ControlFlowGraph body;
    private final MethodNode method;

    public CallSiteInfo(MethodNode method, AnalysisOptions options) {
        this.method = method;
        this.options = options;
    }

    public MethodNode getMethod() {
        return method;
    }
}
