package org.lorlerix.agent.dependency.resolver.bazel;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.lorlerix.agent.api.model.DependencyInfo;

/**
 * One language whose external dependencies are declared by WORKSPACE rules. Each language picks
 * its own rules out of all the workspace's rule blocks; one that can take SHA-1 values from the
 * files bazel fetched names them through getIncludes and fills them in fetchSha1FromBinary.
 */
public abstract class AbstractBazelLanguage {

    public abstract String getResolverName();

    public abstract List<DependencyInfo> parseAndResolveDependencies(String workspaceFile, List<RuleBlock> blocks, String externalDependenciesPath);

    /**
     * Patterns of the fetched files, under bazel's external folder, that belong to the given
     * dependencies; none by default.
     */
    public Collection<String> getIncludes(List<DependencyInfo> dependencies) {
        return Collections.emptyList();
    }

    public Collection<String> getExcludes() {
        return Collections.emptyList();
    }

    /**
     * Sets the SHA-1 of this language's dependencies from the matching files among fullPaths; does
     * nothing by default.
     */
    public void fetchSha1FromBinary(String[] fullPaths, List<DependencyInfo> allDeps) {
    }
}
