package org.lorlerix.statistics.StatisticsTypes.Docker;

import org.lorlerix.statistics.Statistics;

/**
 * The scan of one docker image or container, with its coordinates.
 */
public class DockerEntityStatistics extends Statistics {

    private String coordinates;

    public DockerEntityStatistics(String stepName) {
        super(stepName);
    }

    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
    }
}
