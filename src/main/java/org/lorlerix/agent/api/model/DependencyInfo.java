package org.lorlerix.agent.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;

import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

/**
 * One dependency found by a resolver: its coordinates, hashes and where it was found, the
 * dependencies below it, and the effective-usage result attached to it later.
 * Two dependencies are equal when their own values are; children are not compared.
 */
@EqualsAndHashCode
public class DependencyInfo implements Serializable {

    private String groupId;
    private String artifactId;
    private String version;
    private String type;
    private String scope;
    private String sha1;
    private String additionalSha1;
    private String fullHash;
    private String systemPath;
    private String filename;
    private String dependencyFile;
    private DependencyType dependencyType;
    private String languageVersion;
    private String architecture;
    private boolean optional;
    private boolean deduped;
    private Map<ChecksumType, String> checksums = new HashMap<>();
    @EqualsAndHashCode.Exclude
    private Collection<DependencyInfo> children = new ArrayList<>();
    private AnalysisInputs analysisInputs;
    @EqualsAndHashCode.Exclude
    private VulnerabilityAnalysisResult vulnerabilityAnalysisResult;

    public DependencyInfo() {
    }

    public DependencyInfo(String groupId, String artifactId, String version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public String getScope() {
        return scope;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public String getAdditionalSha1() {
        return additionalSha1;
    }

    public void setAdditionalSha1(String additionalSha1) {
        this.additionalSha1 = additionalSha1;
    }

    public String getFullHash() {
        return fullHash;
    }

    public String getSystemPath() {
        return systemPath;
    }

    public void setSystemPath(String systemPath) {
        this.systemPath = systemPath;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getDependencyFile() {
        return dependencyFile;
    }

    public void setDependencyFile(String dependencyFile) {
        this.dependencyFile = dependencyFile;
    }

    public DependencyType getDependencyType() {
        return dependencyType;
    }

    public void setDependencyType(DependencyType dependencyType) {
        this.dependencyType = dependencyType;
    }

    public void setLanguageVersion(String languageVersion) {
        this.languageVersion = languageVersion;
    }

    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public boolean isDeduped() {
        return deduped;
    }

    public void setDeduped(boolean deduped) {
        this.deduped = deduped;
    }

    public void addChecksum(ChecksumType checksumType, String checksum) {
        checksums.put(checksumType, checksum);
    }

    public Collection<DependencyInfo> getChildren() {
        if (children == null) {
            children = new ArrayList<>();
        }
        return children;
    }

    public void setChildren(Collection<DependencyInfo> children) {
        this.children = children;
    }

    public AnalysisInputs getAnalysisInputs() {
        return analysisInputs;
    }

    public void initAnalysisInputs() {
        this.analysisInputs = new AnalysisInputs();
    }

    public VulnerabilityAnalysisResult getVulnerabilityAnalysisResult() {
        return vulnerabilityAnalysisResult;
    }

    public void setVulnerabilityAnalysisResult(VulnerabilityAnalysisResult vulnerabilityAnalysisResult) {
        this.vulnerabilityAnalysisResult = vulnerabilityAnalysisResult;
    }

    @Override
    public String toString() {
        return groupId + ":" + artifactId + ":" + version + " (sha1 " + sha1 + ")";
    }
}
