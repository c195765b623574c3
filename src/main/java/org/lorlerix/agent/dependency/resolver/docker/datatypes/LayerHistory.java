package org.lorlerix.agent.dependency.resolver.docker.datatypes;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of the "history" list of a docker image config: the instruction that made a layer,
 * and whether it made no filesystem layer (LABEL, ENV...).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LayerHistory {

    @JsonProperty("created_by")
    private String createdBy;

    @JsonProperty("empty_layer")
    private boolean emptyLayer;

    public String getCreatedBy() {
        return createdBy;
    }

    public boolean isEmptyLayer() {
        return emptyLayer;
    }
}
