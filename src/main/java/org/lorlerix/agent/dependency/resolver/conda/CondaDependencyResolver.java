/*
 * Turns conda environment files into a dependency tree. resolveDependencies checks once whether
 * the conda command runs, then calls collect for each environment file. collect parses the YAML
 * and resolves its pip section through the pip resolver, using a temporary requirements file. It
 * then builds a temporary conda environment from the file and reads the installed packages. These
 * are arranged into a deduplicated hierarchy rooted at the file's declared conda dependencies, and
 * packages pip already resolved are reused instead of rebuilt from conda metadata. Failures are
 * reported through handleFailErrorLevel and give empty results rather than exceptions.
 */
package org.lorlerix.agent.dependency.resolver.conda;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.springframework.util.CollectionUtils;
import org.lorlerix.agent.DependencyCalculator;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.agent.dependency.resolver.conda.dto.CondaPackage;
import org.lorlerix.agent.dependency.resolver.conda.dto.EnvironmentYaml;
import org.lorlerix.agent.dependency.resolver.conda.dto.PackageIndex;
import org.lorlerix.agent.dependency.resolver.conda.dto.PackageMetadata;
import org.lorlerix.agent.dependency.resolver.python.PipDependencyResolver;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.files.UniqueNamesGenerator;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Resolution is gated on the conda.resolveDependencies flag, which recommendationHandler sets when
 * it sees an environment.yml or environment.yaml path.
 */
@EnableDependencyResolver(enableFlags = "conda.resolveDependencies")
@EnableRecommendation(prefix = "conda")
public class CondaDependencyResolver extends AbstractDependencyResolver {

    private final Logger logger = LoggerFactory.getLogger(CondaDependencyResolver.class);

    private static final String CONDA = "conda";
    private static final String ENVIRONMENT_YML = "environment.yml";
    private static final String ENVIRONMENT_YAML = "environment.yaml";
    /**
     * The %s is filled by createTempFile with a six-character unique string, so several
     * environment files in one folder get distinct requirement files.
     */
    private static final String REQ_TXT_TEMPLATE = ".ws-temp-%s-requirements.txt";

    /**
     * Resolves the environment file's pip section; it is only assigned by the properties
     * constructor.
     */
    private PipDependencyResolver pipResolver;
    /**
     * Three states: null means not checked yet, otherwise the cached result of running conda
     * --version.
     */
    private Boolean isCondaInstalled;

    public CondaDependencyResolver() {
    }

    public CondaDependencyResolver(Map<String, Object> properties) {
        this.pipResolver = new PipDependencyResolver(properties);
        // Left null so the first condaInstalled call runs the version command.
        this.isCondaInstalled = null;
    }

    @Override
    public Collection<String> getRecommendationIncludes() {
        return new ArrayList<>();
    }

    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
        for (String path : filesSet) {
            // Path.endsWith compares whole name elements, so "sub/environment.yml" matches but
            // "my-environment.yml" does not.
            if ((Paths.get(path).endsWith(ENVIRONMENT_YML)) || (Paths.get(path).endsWith(ENVIRONMENT_YAML))) {
                // putIfAbsent keeps any value already present for the flag, so a setting of false
                // is not overwritten.
                params.putIfAbsent("conda.resolveDependencies", true);
                logger.info("{} file/folder detected", path);
            }
        }
    }

    @Override
    public Collection<String> getExcludesOfManifestScan() {
        return new LinkedList<>();
    }
    @Override
    public DependencyType getDependencyType() {
        return DependencyType.CONDA;
    }
    @Override
    public String getDependencyTypeName() {
        return "Conda";
    }
    @Override
    public String[] getBomPattern() {
        return new String[] { "**/" + ENVIRONMENT_YML, "**/" + ENVIRONMENT_YAML };
    }
    @Override
    public Collection<String> getManifestFiles() {
        return Arrays.asList(ENVIRONMENT_YML, ENVIRONMENT_YAML);
    }
    @Override
    protected Collection<String> getLanguageExcludes() {
        return new HashSet<>();
    }
    @Override
    public Collection<String> getSourceFileExtensions() {
        return new ArrayList<>();
    }

    @Override
    public String[] getValidateCommandParams() {
        return new String[]{CONDA, "--version"};
    }

    @Override
    protected ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) {
        logger.debug("CondaDependencyResolver - resolveDependencies - START - {}", topLevelFolder);
        // When conda is missing, every environment file is skipped and a single empty result is
        // returned after reporting the failure at level "error".
        if (!condaInstalled()) {
            logger.warn("conda is not installed, not resolving environment.yml files {}", bomFiles.toString());
            logger.debug("CondaDependencyResolver - resolveDependencies - END - conda not installed");
            handleFailErrorLevel("conda is not installed", "error");
            return new ResolutionResult(Collections.emptyList(), Collections.emptyList(), getDependencyType(), topLevelFolder);
        }
        List<DependencyInfo> deps = new ArrayList<>();
        // Each file is resolved independently and the results are concatenated, so a package used
        // by two files appears in both subtrees.
        for (String file : bomFiles) {
            deps.addAll(collect(file));
        }
        logger.debug("CondaDependencyResolver - resolveDependencies - END - {}", topLevelFolder);
        return new ResolutionResult(deps, Collections.emptyList(), getDependencyType(), topLevelFolder);
    }

    boolean condaInstalled() {
        if (isCondaInstalled != null) {
            // we've already checked for condaInstalled on previous environment.yml
            return isCondaInstalled;
        }
        // The result is stored before returning, so later environment files reuse it instead of
        // rerunning the command.
        isCondaInstalled = (new Command(".", CONDA, "--version")).execute();
        return isCondaInstalled;
    }

    Collection<DependencyInfo> collect(String envYamlPath) {
        logger.debug("CondaDependencyResolver - collect - START - {}", envYamlPath);
        EnvironmentYaml envYaml = CondaUtils.parseEnvironmentYml(envYamlPath);
        if (envYaml == null) {
            String err = String.format("failed to parse %s", envYamlPath);
            logger.warn(err);
            logger.debug("CondaDependencyResolver - collect - END - failed to parse {}", envYamlPath);
            handleFailErrorLevel(err, "error");
            return Collections.emptyList();
        }

        // The pip tree is built first because its flattened map decides which conda packages reuse
        // pip's entries.
        Collection<DependencyInfo> pipTree = buildPipTree(envYaml);
        Map<String, DependencyInfo> depMap = buildDepInfoMap(pipTree);
        Collection<DependencyInfo> condaTree = buildCondaTree(envYaml, depMap);
        // A new LinkedList is needed because buildCondaTree may return the immutable
        // Collections.emptyList(), on which addAll would throw. Conda roots come first, followed
        // by pip roots.
        Collection<DependencyInfo> depTree = new LinkedList<>(condaTree);
        depTree.addAll(pipTree);
        int treeSize = DependencyInfoUtils.countTreeSize(depTree);
        logger.debug("CondaDependencyResolver - collect - END - {}", treeSize);
        return depTree;
    }

    private Map<String, DependencyInfo> buildDepInfoMap(Collection<DependencyInfo> tree) {
        Map<String, DependencyInfo> result = new HashMap<>();
        buildDepInfoMap(tree, result);
        return result;
    }

    /**
     * Walks the tree depth-first and keys every node by group id; when two nodes share a group id,
     * the one visited last wins. createAllDepInfos looks entries up by conda package name, so a
     * pip entry is reused only when its group id equals that name.
     */
    private void buildDepInfoMap(Collection<DependencyInfo> tree, Map<String, DependencyInfo> depMap) {
        if (CollectionUtils.isEmpty(tree)) {
            return;
        }
        for (DependencyInfo d : tree) {
            depMap.put(d.getGroupId(), d);
            buildDepInfoMap(d.getChildren(), depMap);
        }
    }

    Collection<DependencyInfo> buildPipTree(EnvironmentYaml envYaml) {
        String envYamlPath = envYaml.getPath();
        logger.debug("CondaDependencyResolver - buildPipTree - START - {}", envYamlPath);
        // With no pip lines, neither the temporary file nor the pip resolver is touched.
        if (envYaml.getDependenciesSection().getPipSection().isEmpty()) {
            logger.debug("CondaDependencyResolver - buildPipTree - END - pip section is empty");
            return Collections.emptyList();
        }

        // Pre-set to an empty list so that any failure below returns no pip dependencies; the
        // failure is only logged, not sent to handleFailErrorLevel.
        Collection<DependencyInfo> deps = new LinkedList<>();
        try {
            File requirementsTxt = createTempFile(envYamlPath);
            // Each pip entry from the environment file becomes one line of the requirements file
            // handed to the pip resolver.
            FileUtils.writeLines(requirementsTxt, envYaml.getDependenciesSection().getPipSection());
            deps = pipResolver.collectDependenciesOfResolver(requirementsTxt.getAbsolutePath());
        } catch (Exception e) {
            logger.warn("failed to resolve pip dependencies located in {}", envYaml.getPath());
            logger.debug("CondaDependencyResolver - buildPipTree - END - error - {}", e.getMessage());
        }
        logger.debug("CondaDependencyResolver - buildPipTree - END - {}", deps.size());
        return deps;
    }

    File createTempFile(String envYamlPath) {
        // The requirements file sits next to the environment file rather than in a system temp
        // folder.
        String envYamlDir = Paths.get(envYamlPath).getParent().toString();
        String name = String.format(REQ_TXT_TEMPLATE, UniqueNamesGenerator.createUniqueString(6));
        File f = new File(envYamlDir, name);
        // The file is removed only when the JVM exits, not when resolution finishes.
        f.deleteOnExit();
        return f;
    }

    Collection<DependencyInfo> buildCondaTree(EnvironmentYaml envYaml, Map<String, DependencyInfo> depOverrides) {
        String envYamlPath = envYaml.getPath();
        logger.debug("CondaDependencyResolver - buildCondaTree - START - {}", envYamlPath);
        // Without conda dependencies, no environment is created, which skips the costly conda env
        // create step.
        if (envYaml.getDependenciesSection().getCondaDependencies().isEmpty()) {
            logger.debug("CondaDependencyResolver - buildCondaTree - END - conda dependencies section is empty");
            return Collections.emptyList();
        }

        String envPrefix = CondaUtils.createEnvironment(envYamlPath);
        if (envPrefix == null) {
            String err = String.format("failed to created temporary conda environment from %s", envYamlPath);
            logger.warn(err);
            logger.debug("CondaDependencyResolver - buildCondaTree - END - failed to create environment");
            // Unlike the other failures, this one is reported at level "preStep".
            handleFailErrorLevel(err, "preStep");
            return Collections.emptyList();
        }

        List<CondaPackage> packages = CondaUtils.getPackages(envPrefix);
        Set<String> directDeps = extractDirectDeps(envYaml);
        Map<String, Set<String>> deps2Children = extractDeps2Children(packages);
        Map<String, DependencyInfo> deps = createAllDepInfos(envYaml, packages, depOverrides);
        // Roots come from the names declared in the file, edges come from each installed package's
        // depends list, and nodes come from the prepared DependencyInfo map.
        Collection<DependencyInfo> tree = DependencyInfoUtils.buildHierarchyTreeDeduped(directDeps, deps2Children, deps);
        logger.debug("CondaDependencyResolver - buildCondaTree - END - {}", tree.size());
        return tree;
    }

    Set<String> extractDirectDeps(EnvironmentYaml envYaml) {
        // Example: "conda-forge::numpy>=1.20" becomes "numpy" through dependencyNameFromMatchSpec.
        return envYaml.getDependenciesSection().getCondaDependencies().stream()
                .map(CondaUtils::dependencyNameFromMatchSpec)
                .collect(Collectors.toSet());
    }

    /**
     * Keyed by package name; if two packages share a name, the later one in the list replaces the
     * earlier one's children.
     */
    Map<String, Set<String>> extractDeps2Children(List<CondaPackage> packages) {
        Map<String, Set<String>> deps2Children = new HashMap<>();
        for (CondaPackage p : packages) {
            PackageMetadata m = p.getMetadata();
            String name = m.getName();
            Set<String> deps = extractDependencyNames(m.getDepends());
            deps2Children.put(name, deps);
        }
        return deps2Children;
    }

    Set<String> extractDependencyNames(List<String> deps) {
        return deps.stream()
                .map(this::extractDependencyName)
                .collect(Collectors.toSet());
    }

    String extractDependencyName(String dependency) {
        // Depends entries are a name followed by an optional space and constraints, so "python
        // >=3.8" gives "python" and a bare "zlib" is returned unchanged.
        return dependency.split(" ")[0];
    }

    Map<String, DependencyInfo> createAllDepInfos(EnvironmentYaml envYaml, List<CondaPackage> packages, Map<String, DependencyInfo> depOverrides) {
        logger.debug("CondaDependencyResolver - createAllDepInfos - START - {}", envYaml.getPath());
        Map<String, DependencyInfo> depInfos = new HashMap<>();
        DependencyInfo override;
        DependencyInfo d;
        for (CondaPackage pkg : packages) {
            String name = pkg.getMetadata().getName();
            // Matches the conda package name against the group ids collected from the pip tree.
            override = depOverrides.get(name);
            if (override != null) {
                // dependency was resolved earlier by pip
                d = DependencyInfoUtils.shallowPartialClone(override);
            } else {
                d = createDepInfo(envYaml, pkg);
            }
            depInfos.put(name, d);
        }
        logger.debug("CondaDependencyResolver - createAllDepInfos - END - {}", depInfos.size());
        return depInfos;
    }

    DependencyInfo createDepInfo(EnvironmentYaml envYaml, CondaPackage pkg) {
        PackageMetadata metadata = pkg.getMetadata();
        PackageIndex idx = pkg.getIndex();
        DependencyInfo d = new DependencyInfo();
        d.setDependencyType(DependencyType.CONDA);
        d.setArtifactId(metadata.getName());
        d.setVersion(metadata.getVersion());
        d.setDependencyFile(envYaml.getPath());
        d.setArchitecture(idx.getArch());
        // The system path is the package tarball in conda's cache, and its last path element
        // becomes the filename.
        String systemPath = metadata.getPackageTarballFullPath();
        d.setSystemPath(systemPath);
        String fileName = Paths.get(systemPath).getFileName().toString();
        d.setFilename(fileName);
        // calcSha1 reads the tarball, while calcAdditionalSha1 needs only the name, version and
        // type, so the second still runs when the tarball cannot be read.
        calcSha1(d);
        calcAdditionalSha1(d);
        return d;
    }

    void calcSha1(DependencyInfo d) {
        try {
            File packageTar = new File(d.getSystemPath());
            String sha1 = DependencyCalculator.calculateSHA1(packageTar);
            d.setSha1(sha1);
        } catch (Exception e) {
            String name = d.getArtifactId();
            String version = d.getVersion();
            logger.debug("CondaDependencyResolver - calcSha1 - failed to calculate sha1 for {}:{}",
                    name, version, e);
        }
    }

    void calcAdditionalSha1(DependencyInfo d) {
        String name = d.getArtifactId();
        String version = d.getVersion();
        String sha1 = DependencyInfoUtils.calculateAdditionalSha1(name, version, DependencyType.CONDA);
        d.setAdditionalSha1(sha1);
    }

    void handleFailErrorLevel(String reason, String level) {
        // Example: the reason "conda is not installed" yields "conda.resolveDependencies=true, but
        // conda is not installed".
        String err = String.format("%s=true, but %s", "conda.resolveDependencies", reason);
        // failErrorLevelHandler and isImpactAnalysisEnabled are inherited from
        // AbstractDependencyResolver.
        failErrorLevelHandler.handleFailErrorLevel(err, logger, level, isImpactAnalysisEnabled);
    }

}
