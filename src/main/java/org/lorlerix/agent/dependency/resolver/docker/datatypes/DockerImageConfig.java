package org.lorlerix.agent.dependency.resolver.docker.datatypes;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The "config" object of a docker image config json (the run settings of the image).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DockerImageConfig {

    @JsonProperty("Labels")
    private Map<String, String> labels;

    public Map<String, String> getLabels() {
        return labels;
    }
}
