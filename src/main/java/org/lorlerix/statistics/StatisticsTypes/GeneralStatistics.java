package org.lorlerix.statistics.StatisticsTypes;

import org.lorlerix.statistics.Statistics;

/**
 * A plain step of the run.
 */
public class GeneralStatistics extends Statistics {

    public GeneralStatistics(String stepName) {
        super(stepName);
    }
}
