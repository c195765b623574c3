package org.lorlerix.modules;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;

/**
 * What one resolver found under one top-level folder: the projects with their dependency trees
 * (each keyed by the path of its bom file or folder) and the patterns that the file scan must
 * skip afterwards.
 */
public class ResolutionResult {

    private final Map<AgentProjectInfo, Path> resolvedProjects;
    private final Collection<String> excludes;
    private final DependencyType dependencyType;
    private final String topLevelFolder;

    /**
     * The dependencies become one project of the top-level folder.
     */
    public ResolutionResult(Collection<DependencyInfo> dependencies, Collection<String> excludes, DependencyType dependencyType, String topLevelFolder) {
        this(singleProject(dependencies, topLevelFolder), excludes, dependencyType, topLevelFolder);
    }

    public ResolutionResult(Map<AgentProjectInfo, Path> resolvedProjects, Collection<String> excludes, DependencyType dependencyType, String topLevelFolder) {
        this.resolvedProjects = resolvedProjects;
        this.excludes = excludes == null ? new LinkedList<>() : excludes;
        this.dependencyType = dependencyType;
        this.topLevelFolder = topLevelFolder;
    }

    private static Map<AgentProjectInfo, Path> singleProject(Collection<DependencyInfo> dependencies, String topLevelFolder) {
        AgentProjectInfo project = new AgentProjectInfo();
        project.setDependencies(new ArrayList<>(dependencies));
        Map<AgentProjectInfo, Path> projects = new HashMap<>();
        projects.put(project, Paths.get(topLevelFolder));
        return projects;
    }

    public Map<AgentProjectInfo, Path> getResolvedProjects() {
        return resolvedProjects;
    }
}
