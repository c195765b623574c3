package lorlerix.analysis.utils;

/**
 * The call-graph algorithm the precise analysis ran with.
 */
public enum PreciseAlgorithm {
    ZERO_ONE_CFA,
    UNKNOWN
}
