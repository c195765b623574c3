package org.lorlerix.agent.dependency.resolver.js.npm.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.lorlerix.agent.api.model.DependencyInfo;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

/**
 * Represents one entry of the "dependencies" section of package-lock.json (versions 1 and 2),
 * plus the state that NpmLockCollector keeps while it builds the tree from it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageLockDependency {

    @JsonProperty("version")
    private String version;

    @JsonProperty("dev")
    private boolean dev;

    @JsonProperty("optional")
    private boolean optional;

    @JsonProperty("requires")
    private Map<String, String> requires;

    /**
     * Packages installed below this one; null when the entry has none.
     */
    @JsonProperty("dependencies")
    private Map<String, PackageLockDependency> dependencies;

    /**
     * The name is the key of the entry in its parent map.
     */
    @JsonIgnore
    private String name;

    @JsonIgnore
    private PackageLockDependency lockFileParent;

    @JsonIgnore
    private boolean used;

    @JsonIgnore
    private boolean processed;

    @JsonIgnore
    private boolean deduped;

    @JsonIgnore
    private DependencyInfo dependencyInfo;

    /**
     * The children this entry requires, as found through the lock parents.
     */
    @JsonIgnore
    private final Collection<PackageLockDependency> actualDependencies = new LinkedList<>();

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

    public boolean getDev() {
        return dev;
    }

    public void setDev(boolean dev) {
        this.dev = dev;
    }

    public boolean isOptional() {
        return optional;
    }

    public Map<String, String> getRequires() {
        return requires;
    }

    public Map<String, PackageLockDependency> getDependencies() {
        return dependencies;
    }

    public void setDependencies(Map<String, PackageLockDependency> dependencies) {
        this.dependencies = dependencies;
    }

    public PackageLockDependency getLockFileParent() {
        return lockFileParent;
    }

    public void setLockFileParent(PackageLockDependency lockFileParent) {
        this.lockFileParent = lockFileParent;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public boolean isDeduped() {
        return deduped;
    }

    public void setDeduped(boolean deduped) {
        this.deduped = deduped;
    }

    public DependencyInfo getDependencyInfo() {
        return dependencyInfo;
    }

    public void setDependencyInfo(DependencyInfo dependencyInfo) {
        this.dependencyInfo = dependencyInfo;
    }

    public void addActualDependencies(PackageLockDependency dependency) {
        actualDependencies.add(dependency);
    }

    public Collection<PackageLockDependency> getActualDependencies() {
        return actualDependencies;
    }
}
