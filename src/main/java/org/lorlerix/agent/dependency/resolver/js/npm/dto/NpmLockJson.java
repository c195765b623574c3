/*
 * Holds the parsed contents of an npm package-lock file as a Jackson-bound bean: the top-level
 * name, version, lockfile format number and requires flag, plus the dependencies and packages
 * sections as maps keyed by string. JSON properties with no matching field are skipped instead of
 * failing the read.
 */
package org.lorlerix.agent.dependency.resolver.js.npm.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the structure of package-lock.json file.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NpmLockJson {

    @JsonProperty("name")
    private String name;

    @JsonProperty("version")
    private String version;

    /**
     * Boxed, so a lock file without this key leaves null rather than 0, and readers can tell a
     * missing format number from a real one.
     */
    @JsonProperty("lockfileVersion")
    private Integer lockfileVersion;

    @JsonProperty("requires")
    private Boolean requires;

    /**
     * Starts as an empty map, so a lock file without this section still gives callers a map to
     * iterate; the same holds for packages below.
     */
    @JsonProperty("dependencies")
    private Map<String, PackageLockDependency> dependencies = new HashMap<>();

    @JsonProperty("packages")
    private Map<String, PackageLockWorkspace> packages = new HashMap<>();

    /**
     * Holds the path of a package-lock root folder. Not an actual part of package-lock JSON schema.
     */
    private String rootPath;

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

    public Integer getLockfileVersion() {
        return lockfileVersion;
    }

    public void setLockfileVersion(Integer lockfileVersion) {
        this.lockfileVersion = lockfileVersion;
    }

    public Boolean getRequires() {
        return requires;
    }

    public void setRequires(Boolean requires) {
        this.requires = requires;
    }

    public Map<String, PackageLockDependency> getDependencies() {
        return dependencies;
    }

    public void setDependencies(Map<String, PackageLockDependency> dependencies) {
        this.dependencies = dependencies;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public Map<String, PackageLockWorkspace> getPackages() {
        return packages;
    }

    public void setPackages(Map<String, PackageLockWorkspace> packages) {
        this.packages = packages;
    }
}
