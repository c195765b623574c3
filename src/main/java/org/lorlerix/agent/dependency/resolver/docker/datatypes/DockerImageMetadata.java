package org.lorlerix.agent.dependency.resolver.docker.datatypes;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A docker image config json ("&lt;image id&gt;.json" in a saved image): its run config and the
 * history of the instructions that built it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DockerImageMetadata {

    @JsonProperty("config")
    private DockerImageConfig config;

    @JsonProperty("history")
    private List<LayerHistory> history;

    public DockerImageConfig getConfig() {
        return config;
    }

    public List<LayerHistory> getHistory() {
        return history;
    }
}
