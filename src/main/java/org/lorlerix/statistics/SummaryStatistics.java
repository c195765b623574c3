package org.lorlerix.statistics;

import java.util.ArrayList;
import java.util.List;

import org.lorlerix.utils.Prints.PrintUtils;
import org.lorlerix.utils.StatusCode;

/**
 * The steps the run has ended, printed as the run's summary.
 */
public class SummaryStatistics {

    private static final SummaryStatistics instance = new SummaryStatistics();

    private final List<Statistics> steps = new ArrayList<>();

    private SummaryStatistics() {
    }

    public static SummaryStatistics getInstance() {
        return instance;
    }

    public synchronized void addStatistics(Statistics statistics) {
        steps.add(statistics);
    }

    /**
     * One line per ended step (and its sub-steps, indented, rather than on their own line) with its outcome and time, then the
     * process status.
     */
    public synchronized String printSummary(StatusCode statusCode) {
        String separator = PrintUtils.getSeparator(80, "=");
        StringBuilder summary = new StringBuilder("\n").append(separator).append("\nSummary\n").append(separator).append('\n');
        for (Statistics step : steps) {
            if (steps.stream().noneMatch(other -> other.getSubStatistics() != null && other.getSubStatistics().contains(step))) {
                appendStep(summary, step, "");
            }
        }
        summary.append(separator).append("\nProcess finished with exit code ").append(statusCode)
                .append(" (").append(statusCode.getValue()).append(")\n").append(separator);
        return summary.toString();
    }

    private void appendStep(StringBuilder summary, Statistics step, String indent) {
        summary.append(indent).append(step.getStepName()).append(": ").append(step.getCompletionStatus())
                .append(" (").append(step.getElapsedTime()).append(" ms)\n");
        if (step.isPrintSubStatistics() && step.getSubStatistics() != null) {
            for (Statistics sub : step.getSubStatistics()) {
                appendStep(summary, sub, indent + "    ");
            }
        }
    }
}
