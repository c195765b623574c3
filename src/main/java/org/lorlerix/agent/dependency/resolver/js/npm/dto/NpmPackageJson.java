package org.lorlerix.agent.dependency.resolver.js.npm.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;
import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Represents a package.json file; an installed one may also carry the fields npm added
 * (_resolved, _shasum).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NpmPackageJson {

    @JsonProperty("name")
    private String name;

    @JsonProperty("version")
    private String version;

    @JsonProperty("_resolved")
    private String resolved;

    @JsonProperty("_shasum")
    private String sha1;

    private List<String> workspaces = new LinkedList<>();

    @JsonProperty("dependencies")
    private Map<String, String> dependencies = new HashMap<>();

    @JsonProperty("optionalDependencies")
    private Map<String, String> optionalDependencies = new HashMap<>();

    @JsonProperty("devDependencies")
    private Map<String, String> devDependencies = new HashMap<>();

    @JsonProperty("scripts")
    private Map<String, String> scripts = new HashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getResolved() {
        return resolved;
    }

    public void setResolved(String resolved) {
        this.resolved = resolved;
    }

    public String getSha1() {
        return sha1;
    }

    public boolean isValid() {
        return StringUtils.isNotBlank(name) && StringUtils.isNotBlank(version);
    }

    public List<String> getWorkspaces() {
        return workspaces;
    }

    /**
     * "workspaces" is either a list of folders or an object whose "packages" holds that list.
     */
    @JsonSetter("workspaces")
    public void setWorkspaces(JsonNode node) {
        JsonNode list = node.isObject() ? node.path("packages") : node;
        workspaces = new LinkedList<>();
        list.forEach(entry -> workspaces.add(entry.asText()));
    }

    public Map<String, String> getDependencies() {
        return dependencies;
    }

    public Map<String, String> getOptionalDependencies() {
        return optionalDependencies;
    }

    public Map<String, String> getDevDependencies() {
        return devDependencies;
    }

    public Map<String, String> getScripts() {
        return scripts;
    }
}
