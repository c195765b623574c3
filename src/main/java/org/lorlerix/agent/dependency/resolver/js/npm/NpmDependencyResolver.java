package org.lorlerix.agent.dependency.resolver.js.npm;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.agent.dependency.resolver.js.JsDownloader;
import org.lorlerix.agent.dependency.resolver.js.JsUtils;
import org.lorlerix.agent.dependency.resolver.js.yarn.YarnLockCollector;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.logger.LoggerFactory;

import lorlerix.via.api.vulnerability.ExternalDependencyResult;

/**
 * Resolves the npm and yarn projects (package.json files) of a folder through the collector that
 * its files call for: yarn.lock, else package-lock.json, else an installed node_modules, else
 * 'npm ls'. A collector that gives no result (null) passes the project on to the next one.
 */
@EnableDependencyResolver(enableFlags = "npm.resolveDependencies")
public class NpmDependencyResolver extends AbstractDependencyResolver {

    private final Logger logger = LoggerFactory.getLogger(NpmDependencyResolver.class);

    private static final String PACKAGE_JSON = "package.json";

    private final YarnLockCollector yarnLockCollector;
    private final NpmLockCollector npmLockCollector;
    private final NpmFsCollector npmFsCollector;
    private final NpmLsCollector npmLsCollector;
    private final NpmAdditionalDependencies additionalDependencies = new NpmAdditionalDependencies();
    private final boolean quickMode;

    public NpmDependencyResolver(Map<String, Object> properties) {
        quickMode = Boolean.TRUE.equals(properties.get("quickMode"));
        JsDownloader downloader = JsDownloader.getInstance();
        yarnLockCollector = new YarnLockCollector(properties);
        npmLockCollector = new NpmLockCollector(properties, downloader);
        npmFsCollector = new NpmFsCollector(properties, downloader);
        npmLsCollector = new NpmLsCollector(properties, downloader);
    }

    @Override
    protected ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) {
        // workspace members are resolved with the project that declares them
        Set<String> packageJsons = JsUtils.removeWorkspaces(bomFiles, JsUtils.filterNpmWorkspaceBomFiles(bomFiles));
        List<DependencyInfo> dependencies = new LinkedList<>();
        for (String packageJson : packageJsons) {
            dependencies.addAll(collectProject(packageJson));
            // with impact analysis, the global modules the project's files require and its local
            // modules add their packages
            if (isImpactAnalysisEnabled) {
                ExternalDependencyResult modules = additionalDependencies.getAnalysisModules(new File(packageJson));
                dependencies.addAll(additionalDependencies.resolveGlobalPackages(modules));
                for (File localPackageJson : additionalDependencies.extractLocalJsons(new File(packageJson), modules)) {
                    dependencies.addAll(collectProject(localPackageJson.getPath()));
                }
            }
        }
        logger.debug("NpmDependencyResolver - resolveDependencies - {} - tree size: {}", topLevelFolder, DependencyInfoUtils.countTreeSize(dependencies));
        return new ResolutionResult(dependencies, getExcludesOfManifestScan(), getDependencyType(), topLevelFolder);
    }

    private List<DependencyInfo> collectProject(String packageJson) {
        String folder = new File(packageJson).getParent();
        List<DependencyInfo> projectDependencies = null;
        if (Files.exists(Paths.get(folder, "yarn.lock"))) {
            projectDependencies = yarnLockCollector.collectDependencies(folder, packageJson);
        }
        if (projectDependencies == null) {
            projectDependencies = npmLockCollector.collectDependencies(packageJson, quickMode);
        }
        if (projectDependencies == null) {
            projectDependencies = npmFsCollector.collectDependencies(packageJson, folder);
        }
        if (projectDependencies == null) {
            projectDependencies = npmLsCollector.collectDependencies(folder, isImpactAnalysisEnabled);
        }
        return projectDependencies != null ? projectDependencies : Collections.emptyList();
    }

    @Override
    public Collection<String> getExcludesOfManifestScan() {
        return Collections.singletonList("**/node_modules/**");
    }

    @Override
    public DependencyType getDependencyType() {
        return DependencyType.NPM;
    }

    @Override
    public String getDependencyTypeName() {
        return DependencyType.NPM.name();
    }

    @Override
    public String[] getBomPattern() {
        return new String[]{"**/" + PACKAGE_JSON};
    }

    @Override
    public Collection<String> getManifestFiles() {
        return Collections.singletonList(PACKAGE_JSON);
    }
}
