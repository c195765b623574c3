package org.lorlerix.statistics;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang.time.StopWatch;
import org.lorlerix.utils.Prints.PrintUtils;
import org.lorlerix.utils.logger.LoggerFactory;
import org.slf4j.Logger;

/**
 * The time and outcome of one step of the run. Ending a step adds it to SummaryStatistics and,
 * when printToLog is set, logs it.
 */
public abstract class Statistics {

    private static final Logger logger = LoggerFactory.getLogger(Statistics.class);

    private final StopWatch stopWatch = new StopWatch();
    private String stepName;
    private long elapsedTime;
    private boolean printToLog = true;
    private boolean printSubStatistics = true;
    private CompletionStatus completionStatus;
    private Collection<Statistics> subStatistics = new ArrayList<>();

    protected Statistics(String stepName) {
        this.stepName = stepName;
    }

    public void startStatisticLog() {
        stopWatch.reset();
        stopWatch.start();
    }

    /**
     * Ends the step with its elapsed time when set, else the time the stop watch measured since
     * startStatisticLog (PrintUtils.calculateStatisticsTime).
     */
    public void endStatisticLog(CompletionStatus completionStatus) {
        if (stopWatch.getStartTime() > 0) {
            stopWatch.stop();
        }
        endStatisticLog(completionStatus, PrintUtils.calculateStatisticsTime(this));
    }

    public void endStatisticLog(CompletionStatus completionStatus, long elapsedTime) {
        this.completionStatus = completionStatus;
        this.elapsedTime = elapsedTime;
        SummaryStatistics.getInstance().addStatistics(this);
        if (printToLog) {
            logger.info("{} - {} ({} ms)", stepName, completionStatus, elapsedTime);
        }
    }

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public void setPrintToLog(boolean printToLog) {
        this.printToLog = printToLog;
    }

    public CompletionStatus getCompletionStatus() {
        return completionStatus;
    }

    public Collection<Statistics> getSubStatistics() {
        return subStatistics;
    }

    public void setSubStatistics(Collection<Statistics> subStatistics) {
        this.subStatistics = subStatistics;
    }

    public boolean isPrintSubStatistics() {
        return printSubStatistics;
    }

    public void setPrintSubStatistics(boolean printSubStatistics) {
        this.printSubStatistics = printSubStatistics;
    }

    public StopWatch getStopWatch() {
        return stopWatch;
    }
}
