package unnamed;

/**
 * The call-graph node that CallGraphHooks are asked about.
 */
public interface AnalysisContext {
}
