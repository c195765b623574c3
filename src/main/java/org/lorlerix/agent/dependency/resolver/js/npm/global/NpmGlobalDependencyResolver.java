/*
 * Resolves globally installed npm packages by finding the folder that holds a node_modules
 * directory and collecting every package installed there. resolveDependencies first walks the
 * given path upward to the parent of its outermost node_modules segment. It returns an empty
 * result if this instance has already handled that folder. Otherwise it scans for first-level
 * package.json files and hands their folders to the filesystem collector, which builds the tree.
 * The set of handled folders is instance state, so several calls under one node_modules yield one
 * filled result and empty ones after it.
 */
package org.lorlerix.agent.dependency.resolver.js.npm.global;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.agent.dependency.resolver.js.JsDownloader;
import org.lorlerix.agent.dependency.resolver.js.npm.NpmFsCollector;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Resolves global npm (node.js) package dependencies.
 * Cannot distinguish between actual direct dependencies and non-direct ones -
 * all dependencies found will be treated as direct ones
 */
@EnableDependencyResolver( enableFlags = "npm.resolveGlobalPackages", disableFlags = "quickMode" )
public class NpmGlobalDependencyResolver extends AbstractDependencyResolver {

    private final Logger logger = LoggerFactory.getLogger(NpmGlobalDependencyResolver.class);

    private static final String NPM_GLOBAL = "NpmGlobal";

    private final NpmFsCollector npmFsCollector;

    private final Set<String> resolvedNodeModulesDirs;

    /**
     * Builds the collector with an empty property map instead of configured properties.
     */
    public NpmGlobalDependencyResolver() {
        npmFsCollector = new NpmFsCollector(new HashMap<>(), JsDownloader.getInstance());
        resolvedNodeModulesDirs = new HashSet<>();
    }

    public NpmGlobalDependencyResolver(Map<String, Object> properties) {
        npmFsCollector = new NpmFsCollector(properties, JsDownloader.getInstance());
        resolvedNodeModulesDirs = new HashSet<>();
    }

    @Override
    public Collection<String> getExcludesOfManifestScan() {
        return Collections.emptyList();
    }

    @Override
    public Collection<String> getRecommendationIncludes() {
        return Collections.emptyList();
    }

    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {

    }

    @Override
    public Collection<String> getSourceFileExtensions() {
        return Collections.emptyList();
    }

    @Override
    public String[] getValidateCommandParams() {
        return new String[0];
    }

    @Override
    public DependencyType getDependencyType() {
        return DependencyType.NPM;
    }

    @Override
    public String getDependencyTypeName() {
        return NPM_GLOBAL;
    }

    @Override
    public Collection<String> getManifestFiles() {
        return Collections.singletonList("package.json");
    }

    @Override
    public String[] getBomPattern() {
        // Matches package.json files at any depth under node_modules, so each installed package
        // can lead to a call of resolveDependencies; only the first call per top folder does any
        // work.
        return new String[]{"**/node_modules/**/package.json"};
    }

    @Override
    public Collection<String> getLanguageExcludes() {
        return Collections.emptyList();
    }

    @Override
    public ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) {
        logger.debug("NpmGlobalDependencyResolver - resolveDependencies - START - {}", topLevelFolder);
        // For /usr/lib/node_modules/foo/node_modules/bar this gives /usr/lib, the folder above the
        // outermost node_modules.
        String topFolder = extractTopFolder(topLevelFolder);

        // The folder is recorded before the scan, so a later call skips it even if this collection
        // fails and returns an empty tree.
        if (resolvedNodeModulesDirs.contains(topFolder)){
            logger.debug("NpmGlobalDependencyResolver - resolveDependencies - END - skipping - {}", topLevelFolder);
            return new ResolutionResult(Collections.emptyList(), Collections.emptyList(), getDependencyType(), topLevelFolder);
        } else {
            resolvedNodeModulesDirs.add(topFolder);
        }

        logger.debug("NpmGlobalDependencyResolver - resolveDependencies - top folder: {}", topFolder);
        Set<String> topDeps = findTopDeps(topFolder);
        Collection<DependencyInfo> tree = npmFsCollector.collectDependencies(topDeps, null, topFolder);

        // A null tree becomes an empty list, so the result never carries a null collection and the
        // size count below has a list to work on.
        if (tree == null) {
            logger.debug("NpmGlobalDependencyResolver - resolveDependencies - failed to build tree");
            tree = Collections.emptyList();
        }
        int size = DependencyInfoUtils.countTreeSize(tree);
        logger.debug("NpmGlobalDependencyResolver - resolveDependencies - END - {}", size);
        // The result is tagged with the caller's topLevelFolder, not the computed top folder.
        return new ResolutionResult(tree, Collections.emptyList(), getDependencyType(), topLevelFolder);
    }

    Set<String> findTopDeps(String topFolder) {
        String[] includes = {"node_modules/*/package.json", "node_modules/@*/*/package.json"};
        // Only first-level packages are taken as top deps, scoped ones such as
        // node_modules/@scope/pkg/package.json too, not the package.json files in their subfolders.
        String[] excludes = {"node_modules/**/node_modules/**"}; //do not get transitives
        // Each matched package.json is mapped to its containing folder, so
        // /usr/lib/node_modules/@scope/pkg/package.json gives /usr/lib/node_modules/@scope/pkg;
        // the set removes repeats.
        return Arrays.stream(new FilesScanner().getDirectoryContentByFileWalker(topFolder, includes, excludes, !OsUtils.isWindows(), false, false, false))
                .map(f -> Paths.get(f).getParent().toString())
                .collect(Collectors.toSet());
    }

    /**
     * Walks from the given path up to the root and returns the parent of the outermost segment
     * named node_modules; an inner match is overwritten by each later, outer one. Returns null
     * when no segment has that name.
     */
    String extractTopFolder(String topLevelFolder) {
        String result = null;
        Path current = Paths.get(topLevelFolder);
        // Stops once current has no name elements left, as happens at a filesystem root.
        while (current.getNameCount() > 0) {
            // The name is read before stepping up, so result becomes the folder that contains
            // node_modules rather than node_modules itself.
            boolean isNodeModules = "node_modules".equals(current.getFileName().toString());
            current = current.getParent();
            if (isNodeModules) {
                result = current.toString();
            }
        }
        return result;
    }

}
