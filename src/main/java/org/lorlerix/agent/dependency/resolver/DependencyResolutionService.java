package org.lorlerix.agent.dependency.resolver;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.lorlerix.agent.ImpactAnalysisStep;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolution.IResolverEUA;
import org.lorlerix.agent.dependency.resolution.IResolverQuick;
import org.lorlerix.agent.dependency.resolver.bazel.BazelDependencyResolver;
import org.lorlerix.agent.dependency.resolver.conda.CondaDependencyResolver;
import org.lorlerix.agent.dependency.resolver.go.modules.GoModulesDependencyManager;
import org.lorlerix.agent.dependency.resolver.js.npm.NpmDependencyResolver;
import org.lorlerix.agent.dependency.resolver.js.npm.global.NpmGlobalDependencyResolver;
import org.lorlerix.agent.dependency.resolver.nuget.NugetDependencyResolver;
import org.lorlerix.agent.dependency.resolver.python.PipEnvDependencyResolver;
import org.lorlerix.agent.dependency.resolver.python.PoetryDependencyResolver;
import org.lorlerix.agent.dependency.resolver.python.PythonGlobalDependencyResolver;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Creates the resolvers that the configuration enables and runs them on a scanned folder.
 */
public class DependencyResolutionService {

    private static final Logger logger = LoggerFactory.getLogger(DependencyResolutionService.class);

    /**
     * Every resolver of the program, each with a (Map&lt;String, Object&gt; properties) constructor.
     */
    private static final List<Class<? extends AbstractDependencyResolver>> RESOLVERS = Arrays.asList(
            NpmDependencyResolver.class,
            NpmGlobalDependencyResolver.class,
            NugetDependencyResolver.class,
            PipEnvDependencyResolver.class,
            PoetryDependencyResolver.class,
            PythonGlobalDependencyResolver.class,
            GoModulesDependencyManager.class,
            CondaDependencyResolver.class,
            BazelDependencyResolver.class);

    private final Map<String, Object> properties;
    private final List<AbstractDependencyResolver> resolvers = new LinkedList<>();

    /**
     * A resolver is created when all its enable flags are true and none of its disable flags.
     */
    public DependencyResolutionService(Map<String, Object> properties) throws ReflectiveOperationException {
        this.properties = properties;
        for (Class<? extends AbstractDependencyResolver> resolverClass : RESOLVERS) {
            EnableDependencyResolver flags = resolverClass.getAnnotation(EnableDependencyResolver.class);
            if (Arrays.stream(flags.enableFlags()).allMatch(this::isTrue) && Arrays.stream(flags.disableFlags()).noneMatch(this::isTrue)) {
                AbstractDependencyResolver resolver = resolverClass.getConstructor(Map.class).newInstance(properties);
                // what the effective-usage analysis reads is gathered only when it runs
                resolver.isImpactAnalysisEnabled = Boolean.parseBoolean(String.valueOf(properties.get(ImpactAnalysisStep.ENABLE_IMPACT_ANALYSIS)));
                resolvers.add(resolver);
            }
        }
    }

    /**
     * Runs each resolver on the bom files under the folder, one call per top-level folder (the
     * highest folder holding a bom file, with the bom files below it).
     *
     * @return the dependency trees of every project found
     */
    public List<DependencyInfo> resolveDependencies(String scannedFolder) {
        List<DependencyInfo> dependencies = new LinkedList<>();
        String[] excludes = (String[]) properties.getOrDefault("excludes", new String[0]);
        boolean quickMode = isTrue("quickMode");
        for (AbstractDependencyResolver resolver : resolvers) {
            String[] resolverExcludes = Stream.concat(Arrays.stream(excludes), resolver.getExcludesOfManifestScan().stream()).toArray(String[]::new);
            String[] bomFiles = new FilesScanner().getDirectoryContentByFileWalker(scannedFolder, resolver.getBomPattern(), resolverExcludes,
                    !OsUtils.isWindows(), false, false, true);
            Collection<String> manifestFiles = resolver.getManifestFiles();
            Map<Path, Set<String>> topFolderToBomFiles = new LinkedHashMap<>();
            // shallower files first, so that each file finds the top folder above it
            Arrays.stream(bomFiles)
                    .filter(bomFile -> manifestFiles.isEmpty() || manifestFiles.stream().anyMatch(bomFile::endsWith))
                    .map(bomFile -> Paths.get(scannedFolder, bomFile).toAbsolutePath().normalize())
                    .sorted(Comparator.comparingInt(Path::getNameCount).thenComparing(Path::toString))
                    .forEach(bomPath -> {
                        Path topFolder = topFolderToBomFiles.keySet().stream().filter(bomPath::startsWith).findFirst().orElse(bomPath.getParent());
                        topFolderToBomFiles.computeIfAbsent(topFolder, folder -> new TreeSet<>()).add(bomPath.toString());
                    });
            for (Map.Entry<Path, Set<String>> entry : topFolderToBomFiles.entrySet()) {
                String topFolder = entry.getKey().toString();
                logger.info("{} - resolving {}", resolver.getDependencyTypeName(), topFolder);
                ResolutionResult result = quickMode && resolver instanceof IResolverQuick
                        ? ((IResolverQuick) resolver).resolveInQuickMode(scannedFolder, topFolder, entry.getValue())
                        : resolver.resolveDependencies(scannedFolder, topFolder, entry.getValue());
                if (result != null) {
                    for (AgentProjectInfo project : result.getResolvedProjects().keySet()) {
                        dependencies.addAll(project.getDependencies());
                    }
                }
            }
        }
        return dependencies;
    }

    /**
     * The created resolvers whose dependencies the effective-usage analysis can follow.
     */
    public List<IResolverEUA> getEuaResolvers() {
        return resolvers.stream().filter(resolver -> resolver instanceof IResolverEUA).map(resolver -> (IResolverEUA) resolver)
                .collect(Collectors.toList());
    }

    private boolean isTrue(String flag) {
        return Boolean.TRUE.equals(properties.get(flag));
    }
}
