package org.lorlerix.agent.dependency.resolver.nuget;

import java.io.File;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.nuget.model.nuspec.NuspecFile;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Build the dependencies a .nuspec file declares, and add to resolved packages the dependencies
 * their own .nuspec files in a packages cache declare.
 */
public class NuspecCollector {

    /* --- Static members --- */

    private static final Logger logger = LoggerFactory.getLogger(NuspecCollector.class);
    private static final String NUSPEC = ".nuspec";

    /* --- Members --- */

    private NugetParser nugetParser;

    /* --- Constructor --- */

    public NuspecCollector() {
        this.nugetParser = new NugetParser();
    }

    /* --- Public methods --- */

    /**
     * Returns the packages the nuspec file depends on, or null when it cannot be parsed.
     */
    public List<DependencyInfo> collectDependencies(String nuspecFile) {
        logger.debug("NuspecCollector - collectDependencies - START - nuspec: {}", nuspecFile);
        NuspecFile nuspec = nugetParser.parseNuspecXml(nuspecFile);
        if (nuspec == null) {
            logger.warn("NuspecCollector - collectDependencies - END - skipping {}, error parsing the file", nuspecFile);
            return null;
        }
        List<DependencyInfo> dependencies = new LinkedList<>();
        for (NuspecFile.Dependency dependency : getDependencies(nuspec)) {
            dependencies.add(NugetUtils.buildNugetDependencyInfo(dependency.getId(), getLowestVersion(dependency.getVersion()), nuspecFile));
        }
        logger.debug("NuspecCollector - collectDependencies - END - result size: {}", dependencies.size());
        return dependencies;
    }

    /**
     * Adds to each dependency, as children and down the tree, the packages that its nuspec in the
     * cache declares. The cache has the global-packages layout: {@code <cache>/<id>/<version>/<id>.nuspec}
     * in lower case. A package without a nuspec there keeps its children.
     */
    public void collectDependencies(String pathToCache, List<DependencyInfo> dependencies) {
        for (DependencyInfo dependency : dependencies) {
            addChildren(pathToCache, dependency, new HashSet<>());
        }
    }

    /* --- Private methods --- */

    private void addChildren(String pathToCache, DependencyInfo dependencyInfo, Set<String> ancestors) {
        if (StringUtils.isBlank(dependencyInfo.getArtifactId()) || StringUtils.isBlank(dependencyInfo.getVersion())) {
            return;
        }
        String id = dependencyInfo.getArtifactId().toLowerCase();
        ancestors.add(id);
        File nuspecFile = Paths.get(pathToCache, id, dependencyInfo.getVersion().toLowerCase(), id + NUSPEC).toFile();
        if (nuspecFile.isFile()) {
            NuspecFile nuspec = nugetParser.parseNuspecXml(nuspecFile.getPath());
            if (nuspec != null) {
                for (NuspecFile.Dependency dependency : getDependencies(nuspec)) {
                    // a package that is its own ancestor is left out, so a cycle ends the branch
                    if (ancestors.contains(dependency.getId().toLowerCase())) {
                        continue;
                    }
                    DependencyInfo child = NugetUtils.buildNugetDependencyInfo(dependency.getId(),
                            getLowestVersion(dependency.getVersion()), dependencyInfo.getDependencyFile());
                    addChildren(pathToCache, child, ancestors);
                    dependencyInfo.getChildren().add(child);
                }
            }
        }
        ancestors.remove(id);
    }

    /**
     * The dependencies listed directly and in every target framework group, each id once: the
     * first listing wins.
     */
    private Collection<NuspecFile.Dependency> getDependencies(NuspecFile nuspec) {
        Map<String, NuspecFile.Dependency> idToDependency = new LinkedHashMap<>();
        if (nuspec.getMetadata() != null && nuspec.getMetadata().getDependencies() != null) {
            List<NuspecFile.Dependency> all = new LinkedList<>(nuspec.getMetadata().getDependencies().getDependencies());
            for (NuspecFile.Group group : nuspec.getMetadata().getDependencies().getGroups()) {
                all.addAll(group.getDependencies());
            }
            for (NuspecFile.Dependency dependency : all) {
                if (StringUtils.isNotBlank(dependency.getId())) {
                    idToDependency.putIfAbsent(dependency.getId().toLowerCase(), dependency);
                }
            }
        }
        return idToDependency.values();
    }

    /**
     * A nuspec version is a minimum ("13.0.1") or a range ("[13.0.1, 14.0.0)"). NuGet restores
     * the lowest version that fits, so the first version the range names is taken.
     */
    private String getLowestVersion(String versionRange) {
        if (StringUtils.isBlank(versionRange)) {
            return null;
        }
        for (String bound : versionRange.replaceAll("[\\[\\]()]", "").split(",")) {
            if (StringUtils.isNotBlank(bound)) {
                return bound.trim();
            }
        }
        return null;
    }
}
