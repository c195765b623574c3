package org.lorlerix.agent.dependency.resolver.python.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The [packages] and [dev-packages] tables of a Pipfile; other tables are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Pipfile {

    @JsonProperty("packages")
    private Map<String, Object> packages = new LinkedHashMap<>();

    @JsonProperty("dev-packages")
    private Map<String, Object> devPackages = new LinkedHashMap<>();

    public Map<String, Object> getPackages() {
        return packages;
    }

    public Map<String, Object> getDevPackages() {
        return devPackages;
    }
}
