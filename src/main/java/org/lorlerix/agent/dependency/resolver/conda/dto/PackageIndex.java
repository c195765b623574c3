package org.lorlerix.agent.dependency.resolver.conda.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The info/index.json of a package in conda's package cache; only the architecture is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageIndex {

    @JsonProperty("arch")
    private String arch;

    public String getArch() {
        return arch;
    }
}
