package org.lorlerix.agent.dependency.resolver.docker.datatypes;

import java.util.Collection;
import java.util.LinkedList;

import org.lorlerix.statistics.Statistics;
import org.lorlerix.statistics.StatisticsTypes.Docker.DockerEntityStatistics;

/**
 * A docker image ("name:tag", id) and the statistics of its scan.
 */
public class DockerImage extends DockerEntity {

    private final String tag;
    private final DockerEntityStatistics statistics;
    private final Collection<Statistics> subStatistics = new LinkedList<>();

    public DockerImage(String imageName, String tag, String id) {
        super(imageName, id);
        this.tag = tag;
        this.statistics = new DockerEntityStatistics("Scan docker image '" + imageName + ":" + tag + "'");
    }

    public String getTag() {
        return tag;
    }

    public DockerEntityStatistics getStatistics() {
        return statistics;
    }

    public Collection<Statistics> getSubStatistics() {
        return subStatistics;
    }
}
