package org.lorlerix.utils.Prints;

import org.apache.commons.lang.StringUtils;
import org.lorlerix.statistics.Statistics;

/**
 * Helpers for the run's printed summaries.
 */
public final class PrintUtils {

    private PrintUtils() {
    }

    public static String getSeparator(int length, String character) {
        return StringUtils.repeat(character, length);
    }

    /**
     * The time the statistics' step has taken so far, in milliseconds: its own elapsed time when
     * set, otherwise its stop watch time.
     */
    public static long calculateStatisticsTime(Statistics statistics) {
        if (statistics.getElapsedTime() > 0) {
            return statistics.getElapsedTime();
        }
        return statistics.getStopWatch().getTime();
    }
}
