package org.lorlerix.agent.dependency.resolver.bazel;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.go.GoUtils;

/**
 * Go modules declared with go_repository (gazelle): the import path and the version, tag or commit
 * the rule pins. Bazel fetches them as sources, so no SHA-1 is taken from the external folder.
 */
public class BazelGoParser extends AbstractBazelLanguage {

    private static final String GO_REPOSITORY = "go_repository";
    private static final String[] VERSION_ATTRIBUTES = {"version", "tag", "commit"};

    @Override
    public String getResolverName() {
        return "Go";
    }

    @Override
    public List<DependencyInfo> parseAndResolveDependencies(String workspaceFile, List<RuleBlock> blocks, String externalDependenciesPath) {
        List<DependencyInfo> dependencies = new LinkedList<>();
        for (RuleBlock block : blocks) {
            String importPath = block.getAttribute("importpath");
            if (!GO_REPOSITORY.equals(block.getRuleType()) || StringUtils.isBlank(importPath)) {
                continue;
            }
            String version = null;
            for (String attribute : VERSION_ATTRIBUTES) {
                if (version == null) {
                    version = block.getAttribute(attribute);
                }
            }
            DependencyInfo dependency = GoUtils.createDependencyInfo(importPath, version);
            dependency.setDependencyFile(workspaceFile);
            dependencies.add(dependency);
        }
        return dependencies;
    }
}
