package org.lorlerix.analysis;

/**
 * The facts an analysis holds at one point of a program. States are compared by value.
 */
public interface AnalysisState {
    AnalysisState clone();

    /**
     * Adds the facts of the other state to this one.
     */
    void join(AnalysisState other);
}
