package org.lorlerix.agent.dependency.resolver.python.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A package entry of 'pipenv graph --json': its key and installed version.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PipenvGraphPackage {

    @JsonProperty("key")
    private String key;

    @JsonProperty("installed_version")
    private String version;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
