package org.lorlerix.agent.dependency.resolver.js.npm.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents one node of the output of 'npm ls --json --long': the project itself, or one of the
 * packages below it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NpmLsJson {

    @JsonProperty("name")
    private String name;

    @JsonProperty("version")
    private String version;

    @JsonProperty("path")
    private String path;

    @JsonProperty("resolved")
    @JsonAlias("_resolved")
    private String resolved;

    @JsonProperty("_shasum")
    private String sha1;

    @JsonProperty("optional")
    private boolean optional;

    @JsonProperty("missing")
    private boolean missing;

    @JsonProperty("peerMissing")
    private Object peerMissing;

    @JsonProperty("dependencies")
    private Map<String, NpmLsJson> dependencies = new LinkedHashMap<>();

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getPath() {
        return path;
    }

    public String getResolved() {
        return resolved;
    }

    public String getSha1() {
        return sha1;
    }

    public boolean isOptional() {
        return optional;
    }

    public boolean isMissing() {
        return missing;
    }

    public Object getPeerMissing() {
        return peerMissing;
    }

    public Map<String, NpmLsJson> getDependencies() {
        return dependencies;
    }

    public boolean nameVersionAreNull() {
        return name == null && version == null;
    }

    /**
     * True for the '{}' that 'npm ls' prints for a folder without a project.
     */
    public boolean isEmptyObject() {
        return nameVersionAreNull() && path == null && dependencies.isEmpty();
    }
}
