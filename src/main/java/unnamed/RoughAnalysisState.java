package unnamed;

/**
 * Marks the start of a rough analysis pass; it holds no data.
 */
public final class RoughAnalysisState {
}
