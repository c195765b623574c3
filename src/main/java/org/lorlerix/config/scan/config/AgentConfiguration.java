package org.lorlerix.config.scan.config;

import java.util.List;
import java.util.Map;

/**
 * What to scan: the file and archive patterns and the Artifactory image filters.
 */
public class AgentConfiguration {

    private final String[] includes;
    private final String[] archiveIncludes;
    private final String[] archiveExcludes;
    private final List<String> artifactoryIncludes;
    private final List<String> artifactoryExcludes;

    public AgentConfiguration(Map<String, Object> config) {
        includes = (String[]) config.get("includes");
        archiveIncludes = (String[]) config.get("archiveIncludes");
        archiveExcludes = (String[]) config.get("archiveExcludes");
        artifactoryIncludes = (List<String>) config.get("artifactory.includes");
        artifactoryExcludes = (List<String>) config.get("artifactory.excludes");
    }

    public String[] getIncludes() {
        return includes;
    }

    public String[] getArchiveIncludes() {
        return archiveIncludes;
    }

    public String[] getArchiveExcludes() {
        return archiveExcludes;
    }

    public List<String> getArtifactoryIncludes() {
        return artifactoryIncludes;
    }

    public List<String> getArtifactoryExcludes() {
        return artifactoryExcludes;
    }
}
