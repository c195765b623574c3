package org.lorlerix.agent.api.model;

import java.io.Serializable;

import lombok.EqualsAndHashCode;

/**
 * Maven-like coordinates of a project.
 */
@EqualsAndHashCode
public class Coordinates implements Serializable {

    private String groupId;
    private String artifactId;
    private String version;

    public Coordinates() {
    }

    public Coordinates(String groupId, String artifactId, String version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return groupId + ":" + artifactId + ":" + version;
    }
}
