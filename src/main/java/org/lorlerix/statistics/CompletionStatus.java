package org.lorlerix.statistics;

/**
 * How a step of the run ended.
 */
public enum CompletionStatus {
    COMPLETED
}
