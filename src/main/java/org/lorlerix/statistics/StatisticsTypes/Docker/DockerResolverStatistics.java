package org.lorlerix.statistics.StatisticsTypes.Docker;

import org.lorlerix.statistics.Statistics;

/**
 * The step that scans docker images (of a repository, or local ones); its sub-statistics are the
 * images.
 */
public class DockerResolverStatistics extends Statistics {

    public DockerResolverStatistics(String stepName, boolean printToLog, boolean printSubStatistics) {
        super(stepName);
        setPrintToLog(printToLog);
        setPrintSubStatistics(printSubStatistics);
    }
}
