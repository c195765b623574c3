package org.lorlerix.agent.dependency.resolver.bazel;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Resolves the external dependencies that Bazel WORKSPACE files declare, one project per WORKSPACE.
 * The rules come from "bazel query //external:all"; with bazel.runPreStep, "bazel sync" first fetches
 * them into bazel's external folder, where the SHA-1 values are taken from.
 */
@EnableDependencyResolver(enableFlags = "bazel.resolveDependencies")
public class BazelDependencyResolver extends AbstractDependencyResolver {

    private static final Logger logger = LoggerFactory.getLogger(BazelDependencyResolver.class);

    private static final String BAZEL = "bazel";
    private static final String WORKSPACE = "WORKSPACE";
    private static final String BAZEL_PRE_STEP_FAILED = "bazel.runPreStep=true but command failed";

    private final boolean runPreStep;
    private final BazelWorkspaceParser workspaceParser;

    public BazelDependencyResolver(Map<String, Object> properties) {
        runPreStep = (Boolean) properties.get("bazel.runPreStep");
        workspaceParser = new BazelWorkspaceParser(properties);
    }

    @Override
    protected ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) {
        logger.debug("BazelDependencyResolver - resolveDependencies - START - {}", topLevelFolder);
        if (runPreStep) {
            bomFiles.forEach(this::runPreStep);
        }
        Map<String, List<DependencyInfo>> workspaceDependencies =
                workspaceParser.resolveBlocks(workspaceParser.parseWorkspaceFilesIntoBlocks(bomFiles));
        Map<AgentProjectInfo, Path> projects = new HashMap<>();
        workspaceDependencies.forEach((workspaceFile, dependencies) -> {
            AgentProjectInfo project = new AgentProjectInfo();
            project.setDependencies(dependencies);
            projects.put(project, Paths.get(workspaceFile));
        });
        logger.debug("BazelDependencyResolver - resolveDependencies - END - {} workspaces", projects.size());
        return new ResolutionResult(projects, Collections.emptyList(), getDependencyType(), topLevelFolder);
    }

    private void runPreStep(String workspaceFile) {
        String workspaceFolder = Paths.get(workspaceFile).getParent().toString();
        if (!new Command(workspaceFolder, BAZEL, "sync").execute()) {
            failErrorLevelHandler.handleFailErrorLevel(BAZEL_PRE_STEP_FAILED, logger, "preStep");
        }
    }

    @Override
    public Collection<String> getExcludesOfManifestScan() {
        // the bazel-<name> output links hold the WORKSPACE files of fetched repositories
        return Collections.singleton("**/bazel-*/**");
    }

    @Override
    public DependencyType getDependencyType() {
        return DependencyType.BAZEL;
    }

    @Override
    public String getDependencyTypeName() {
        return DependencyType.BAZEL.name();
    }

    @Override
    public String[] getBomPattern() {
        return new String[]{"**/" + WORKSPACE};
    }

    @Override
    public Collection<String> getManifestFiles() {
        return Collections.singleton(WORKSPACE);
    }

    @Override
    public String[] getValidateCommandParams() {
        return new String[]{BAZEL, "version"};
    }
}
