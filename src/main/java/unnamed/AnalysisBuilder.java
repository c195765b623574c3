package unnamed;

/**
 * A builder of call graphs, by kind of analysis.
 */
public abstract class AnalysisBuilder {
}
