/*
 * Turns a parsed NuGet assets JSON file plus its csproj into a list of DependencyInfo trees, with
 * one batch of top-level nodes per target framework. collectDependencies drives the work. It
 * parses the file and runs dotnet --info once per instance to learn the runtime folders. It then
 * derives the direct package names from the csproj, builds one node per package in each framework,
 * picks the top-level ones and links children through each target's dependency names. Nodes are
 * keyed by absolute .nupkg path: pathsToDependencies shares them across calls and
 * projectPathsToDependencies deduplicates them within one call. With impact analysis on, each node
 * also gets a map from module files to paths found under the package folders, project bin folders
 * or, on Windows, the dotnet runtime folders and the assembly cache.
 */
package org.lorlerix.agent.dependency.resolver.nuget;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.DependencyCalculator;
import org.lorlerix.agent.api.model.AnalysisInputs;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.nuget.model.assets.AssetsLibrary;
import org.lorlerix.agent.dependency.resolver.nuget.model.assets.AssetsTarget;
import org.lorlerix.agent.dependency.resolver.nuget.model.assets.ProjectAssets;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.Csproj;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.ItemGroup;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.PackageReference;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.Pair;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Keeps state across collectDependencies calls on one instance: the node cache, the cached dotnet
 * --info result and the default package folder. Per-call state (project cache, package folders,
 * platform) is reset or overwritten during each call.
 */
public class NugetAssetsJsonCollector {
    private static final Logger logger = LoggerFactory.getLogger(NugetAssetsJsonCollector.class);

    private static final String DOT_NUGET = ".nuget";
    private static final String DOT_NUPKG_SHA = ".nupkg.sha512";
    private static final String WIN_ASSEMBLIES_DIR = "C:\\Windows\\assembly";
    private static final String DLL_EXTENSION = ".dll";
    private static final String SLASH = "/";
    /**
     * Prefixes joined to a file name to build the include patterns passed to FilesScanner:
     * PRE_REGEX also allows extra characters before the name, while PRE_REGEX_DIR takes the name
     * as it is.
     */
    private static final String PRE_REGEX = "**/*";
    private static final String PRE_REGEX_DIR = "**/";
    private static final String DOTNET_STR = "dotnet";
    private static final String MICROSOFT_STR = "Microsoft";
    private static final String INFO_STR = "--info";
    private static final String RUNTIME_NATIVE = "runtime.native";
    private static final String NET_STANDARD = "netstandard";
    /**
     * Three dot-separated digit groups, such as 6.0.5 inside a runtime folder path; extractVersion
     * keeps everything from the match up to the next separator.
     */
    private static final String VERSION_REGEX = "(\\d+\\.)(\\d+\\.)(\\d+)";
    private static final String SO_EXTENSION = ".so";
    private static final String DYLIB_EXTENSION = ".dylib";
    /**
     * NuGet's placeholder file name for an intentionally empty folder; isSystemPackage treats a
     * target whose only such entries are placeholders as provided by the platform.
     */
    private static final String PLACEHOLDER_NAME_CONVENTION = "_._";
    private static final String PROJECT = "project";
    private static final String COLLECTOR_COLLECT_DEPENDENCIES_END = "NugetAssetsJsonCollector - collectDependencies - END - ";

    /**
     * Cross-call cache of built nodes keyed by absolute .nupkg path, so a later project reuses a
     * shallow partial clone instead of hashing the file again. Nodes whose .nupkg was not found
     * are never stored here.
     */
    private final Map<String, DependencyInfo> pathsToDependencies;
    private final NugetParser nugetParser;
    private final HashCalculator hashCalculator;
    private final FilesScanner filesScanner;
    // unique by nupkg to avoid collecting the same dependency twice in a single project
    private Map<String, DependencyInfo> projectPathsToDependencies;
    /**
     * Package folders searched in order for .nupkg and module files; rebuilt by
     * updateNugetPackagesPath at every collectDependencies call.
     */
    private List<String> nugetPackagesPath;
    /**
     * Computed once as <user.home>/.nuget/packages and reused whenever the assets file lists no
     * package folders.
     */
    private String defaultPackagesPath;
    /**
     * Maps '<first token>_<second token>' of each dotnet --info line containing Microsoft to the
     * dotnet root directory in that line; null after a failed detection. Only the values are read,
     * by getPathFromDotNetPath.
     */
    private HashMap<String, String> runTimePaths;
    private String dotnetVersion = "";
    /**
     * Platform half of the last non-empty dotNetVersionAndPlatform; the empty default makes
     * determineCorrectPath filter on version alone.
     */
    private String dotnetPlatform = "";
    private boolean isImpactAnalysisEnabled;
    private boolean resolveSystemPackages;
    /**
     * Set on the first detectDotnetAssembliesDir call so that dotnet --info runs at most once per
     * instance, whatever the result.
     */
    private boolean detectedDotnetAssembliesDir;

    /**
     * Leaves impact analysis and system package resolution off, so system packages are filtered
     * out and no module paths are collected.
     */
    public NugetAssetsJsonCollector() {
        this.nugetParser = new NugetParser();
        this.hashCalculator = new HashCalculator();
        this.pathsToDependencies = new HashMap<>();
        this.filesScanner = new FilesScanner();
        this.detectedDotnetAssembliesDir = false;
    }

    public NugetAssetsJsonCollector(boolean isImpactAnalysisEnabled, boolean resolveSystemPackages) {
        this();
        this.isImpactAnalysisEnabled = isImpactAnalysisEnabled;
        this.resolveSystemPackages = resolveSystemPackages;
    }

    /**
     * Returns the top-level nodes of every target framework in target order, each carrying its
     * subtree. Returns an empty list if the assets file cannot be parsed, has no targets or the
     * dotnet runtime detection failed. dotNetVersionAndPlatform must not be null; a non-empty
     * value is split at its first colon.
     */
    public List<DependencyInfo> collectDependencies(Csproj csproj, String assetsFilePath, String bomFile, String dotNetVersionAndPlatform) {
        logger.debug("NugetAssetsJsonCollector - collectDependencies - START - bom:{} assets:{}", bomFile, assetsFilePath);
        // Reset per call so that a duplicate .nupkg is skipped only within this project.
        projectPathsToDependencies = new HashMap<>();
        ProjectAssets projectAssets = nugetParser.parseAssetsJson(assetsFilePath);
        // Declared outside the loop: when resolveSystemPackages is true it is never updated and
        // stays false, so every package is kept.
        boolean isSystemPackage = false;

        List<DependencyInfo> projectDependencies = new LinkedList<>();

        // if error occurred while parsing the assets.json file
        if (projectAssets == null) {
            logger.warn("NugetAssetsJsonCollector - collectDependencies - END - skipping {}, error parsing file: {}", bomFile, assetsFilePath);
            return projectDependencies;
        }

        if (projectAssets.getTargets() == null) {
            logger.warn("NugetAssetsJsonCollector - collectDependencies - END - skipping {}, not targets found at: {}", bomFile, assetsFilePath);
            return projectDependencies;
        }

        // If DOTNET Assemblies directory was not detected.
        if (!detectDotnetAssembliesDir()) {
            logger.warn("NugetAssetsJsonCollector - collectDependencies - END - skipping {}, not targets found at: {}", bomFile, assetsFilePath);
            return projectDependencies;
        }

        // Holds lower-case 'name/' prefixes. updateNugetPackagesPath must run before
        // buildDependency because the nupkg and module lookups walk nugetPackagesPath.
        Set<String> directDependencies = retrieveDirectDependencies(csproj, projectAssets);
        updateNugetPackagesPath(projectAssets);

        Map<String, AssetsLibrary> libraries = projectAssets.getLibraries();
        Map<String, Map<String, AssetsTarget>> targets = projectAssets.getTargets();

        // Each framework gets its own maps, so a package shared by two frameworks becomes a
        // separate node in each tree.
        for (Map.Entry<String, Map<String, AssetsTarget>> entry : targets.entrySet()) {
            Map<String, AssetsTarget> frameworkTargets = entry.getValue();
            String framework = entry.getKey();
            // subDependenciesMap holds each node's raw dependency names, idsToDependencies
            // resolves a name to its node, and allTransitive collects every name some package
            // depends on.
            Map<DependencyInfo, Set<String>> subDependenciesMap = new HashMap<>();
            Map<String, DependencyInfo> idsToDependencies = new HashMap<>();
            List<DependencyInfo> frameworkDependencies = new LinkedList<>();
            Set<String> allTransitive = new HashSet<>();

            for (String nameVersion : frameworkTargets.keySet()) {

                AssetsTarget target = frameworkTargets.get(nameVersion);
                // May be null when the key is missing from libraries; retrieveNupkgDetails then
                // reports no .nupkg.
                AssetsLibrary library = libraries.get(nameVersion);

                if (!resolveSystemPackages) {
                    isSystemPackage = isSystemPackage(target);
                }

                if (!isSystemPackage) {
                    // Returns null for a .nupkg already collected in this project, which drops the
                    // package from this framework's tree.
                    DependencyInfo dependency = buildDependency(nameVersion, target, library, bomFile, framework, dotNetVersionAndPlatform);

                    if (dependency != null) {
                        // Keyed by package name only, so a name in a target's dependency list
                        // resolves to this node only when its case matches.
                        idsToDependencies.put(dependency.getArtifactId(), dependency);
                        Set<String> subs = getSubDependencies(target);
                        allTransitive.addAll(subs);
                        subDependenciesMap.put(dependency, subs);

                        // A target key such as Foo.Bar/1.0.0 is direct when foo.bar/ came from the
                        // csproj.
                        if (isDirectDependency(directDependencies, nameVersion)) {
                            frameworkDependencies.add(dependency);
                        }
                    }
                }
            }
            // Roots are chosen only after every package of the framework has been read, because a
            // package is known to be transitive only once all dependency lists are known.
            addMissingDirectDependencies(idsToDependencies, frameworkDependencies, allTransitive);
            buildHierarchyTree(frameworkDependencies, subDependenciesMap, idsToDependencies);
            projectDependencies.addAll(frameworkDependencies);
        }
        logger.debug("NugetAssetsJsonCollector - collectDependencies - END - result: {}", projectDependencies.size());
        return projectDependencies;
    }

    /**
     * Promotes to top level every node whose name no package in this framework depends on,
     * skipping nodes already marked direct. With no csproj the direct set is empty, so this step
     * alone picks the roots. Names are compared case-sensitively against the dependency lists.
     */
    private void addMissingDirectDependencies(Map<String, DependencyInfo> idsToDependencies, List<DependencyInfo> frameworkDependencies, Set<String> allTransitive) {
        for (Map.Entry<String, DependencyInfo> entryDependency : idsToDependencies.entrySet()) {
            if (!allTransitive.contains(entryDependency.getKey()) && !frameworkDependencies.contains(entryDependency.getValue())) {
                frameworkDependencies.add(entryDependency.getValue());
            }
        }
    }

    /**
     * Lower-cases the part up to and including the first slash to match
     * retrieveDirectDependencies, so Foo.Bar/1.2.3 becomes foo.bar/. A key without a slash, or one
     * starting with a slash, is looked up unchanged.
     */
    private boolean isDirectDependency(Set<String> directDependencies, String nameVersion) {
        String name = nameVersion;
        int slashIdx = nameVersion.indexOf("/");
        if (slashIdx > 0) {
            name = nameVersion.substring(0, slashIdx + 1).toLowerCase();
        }

        return directDependencies.contains(name);
    }

    /**
     * True only when some listed asset path ends with _._ and none ends with .dll. For example,
     * {lib/net45/_._} is a system package but {lib/net45/_._, lib/netstandard2.0/A.dll} is not,
     * and a target with no assets is not. .so and .dylib files do not count as binaries here.
     */
    private boolean isSystemPackage(AssetsTarget target) {
        Set<String> allBinaries = new HashSet<>();

        if (target.getRuntime() != null) {
            allBinaries.addAll(target.getRuntime().keySet());
        }
        if (target.getCompile() != null) {
            allBinaries.addAll(target.getCompile().keySet());
        }
        if (target.getResource() != null) {
            allBinaries.addAll(target.getResource().keySet());
        }
        if (target.getRuntimeTargets() != null) {
            allBinaries.addAll(target.getRuntimeTargets().keySet());
        }
        boolean foundUnderscore = false;
        boolean foundBinary = false;
        for (String path : allBinaries) {
            if (path.endsWith(PLACEHOLDER_NAME_CONVENTION)) {
                foundUnderscore = true;
            } else if (path.endsWith(DLL_EXTENSION)) {
                foundBinary = true;
            }
        }

        return foundUnderscore && !foundBinary;
    }

    /**
     * Runs dotnet --info in the current directory on the first call and caches the outcome; later
     * calls return whether runTimePaths was built. Any exception while running the command or
     * parsing its output leaves runTimePaths null, so this and every later call return false.
     */
    private boolean detectDotnetAssembliesDir() {
        if (detectedDotnetAssembliesDir) {
            return runTimePaths != null;
        }
        detectedDotnetAssembliesDir = true;
        Command cmd = new Command(".", DOTNET_STR, INFO_STR);
        try {
            cmd.execute();
            List<String> lines = cmd.getOutputLines();
            // Only lines mentioning Microsoft are parsed; they are expected to look like 'Name
            // Version [path]'.
            lines = lines.stream()
                    .filter(entryLine -> entryLine.contains(MICROSOFT_STR))
                    .collect(Collectors.toList());
            runTimePaths = new HashMap<>();
            for (String line : lines) {
                line = line.trim();
                int pathStart = line.indexOf("[") + 1;
                // The path runs from after '[' to one character past the first 'dotnet', keeping
                // the trailing separator. For 'Microsoft.NETCore.App 6.0.5 [C:\Program
                // Files\dotnet\shared\Microsoft.NETCore.App]' the key is
                // Microsoft.NETCore.App_6.0.5 and the value is C:\Program Files\dotnet\.
                int pathEnd = line.indexOf(DOTNET_STR) + DOTNET_STR.length() + 1;
                String[] splitLine = line.split(" ");
                runTimePaths.put(splitLine[0] + "_" + splitLine[1], line.substring(pathStart, pathEnd));
            }
            return true;
        } catch (Exception e) {
            logger.debug("Error occurred in detectDotnetAssembliesDir ", e);
            runTimePaths = null;
            return false;
        }
    }

    /**
     * Collects lower-case 'name/' prefixes of the project's direct dependencies. A
     * PackageReference uses Include, falling back to Update, and counts only if some library key
     * starts with that prefix; Include Foo matches Foo/1.0.0 but, because of the slash, not
     * Foo.Bar/1.0.0. A ProjectReference counts when a library of type project has a path equal to
     * its Include when compared as Paths. A null csproj gives an empty set.
     */
    private Set<String> retrieveDirectDependencies(Csproj csproj, ProjectAssets projectAssets) {
        logger.debug("NugetAssetsJsonCollector - retrieveDirectDependencies - START");
        Set<String> dependencies = new HashSet<>();

        if (csproj != null && csproj.getItemGroups() != null) {
            // locate all 'PackageReference' elements that has an Include value, or 'ProjectReference' elements
            for (ItemGroup group : csproj.getItemGroups()) {
                if (group.getPackagesReference() != null) {
                    for (PackageReference pr : group.getPackagesReference()) {
                        String include = pr.getInclude() != null ? pr.getInclude() : pr.getUpdate();
                        if (StringUtils.isNotBlank(include)) {
                            include = include.toLowerCase() + SLASH;

                            // locate the package mentioned in the 'PackageReference' element Include property
                            for (String key : projectAssets.getLibraries().keySet()) {
                                if (key.toLowerCase().startsWith(include)) {
                                    // Adding inside the loop is harmless because the set keeps one
                                    // copy however many versions match.
                                    dependencies.add(include);
                                }
                            }
                        }
                    }
                }
                if (group.getProjectReference() != null) {
                    for (PackageReference pr : group.getProjectReference()) {
                        for (Map.Entry<String, AssetsLibrary> entry : projectAssets.getLibraries().entrySet()) {
                            AssetsLibrary lib = entry.getValue();
                            if (PROJECT.equals(lib.getType())) {
                                Path csprojRef = Paths.get(pr.getInclude());
                                Path assetRef = Paths.get(lib.getPath());
                                if (csprojRef.compareTo(assetRef) == 0) {
                                    String key = entry.getKey();
                                    // Keeps the key's name and slash so that it compares like a
                                    // package prefix in isDirectDependency.
                                    String libName = key.substring(0, key.indexOf(SLASH) + 1);
                                    dependencies.add(libName.toLowerCase());
                                }
                            }
                        }
                    }
                }
            }
        }

        logger.debug("NugetAssetsJsonCollector - retrieveDirectDependencies - END - result: {}", dependencies.size());
        return dependencies;
    }

    /**
     * Replaces the folder list with the assets file's package folders, dropping blank keys; the
     * folders are read only when the project section is present. Falls back to the default user
     * packages folder when none remain.
     */
    private void updateNugetPackagesPath(ProjectAssets projectAssets) {
        nugetPackagesPath = new LinkedList<>();
        if (projectAssets.getProject() != null && projectAssets.getPackageFolders() != null) {
            for (String path : projectAssets.getPackageFolders().keySet()) {
                if (StringUtils.isNotBlank(path)) {
                    nugetPackagesPath.add(path);
                }
            }
        }

        if (nugetPackagesPath.isEmpty()) {
            if (defaultPackagesPath == null) {
                String userHome = System.getProperty("user.home");
                defaultPackagesPath = Paths.get(userHome, DOT_NUGET, "packages").toAbsolutePath().toString();
            }
            nugetPackagesPath.add(defaultPackagesPath);
        }
    }

    /**
     * Returns only the names the target depends on, dropping versions, since each framework holds
     * one node per name; a null target gives an empty set.
     */
    private Set<String> getSubDependencies(AssetsTarget target) {
        Set<String> subs = new HashSet<>();
        if (target != null && target.getDependencies() != null) {
            target.getDependencies().forEach((name, version) -> subs.add(name));
        }
        return subs;
    }

    /**
     * Splits 'name/version' into artifact and version, with groupId also set to the name. Returns
     * null for a .nupkg already seen in this project. For one seen in an earlier call, it reuses a
     * shallow partial clone of the cached node and recomputes only module paths. Otherwise it
     * builds and hashes a new node, caching it when the .nupkg was found; a node whose .nupkg is
     * missing is rebuilt every time and never deduplicated.
     */
    private DependencyInfo buildDependency(String dependencyKey, AssetsTarget target, AssetsLibrary library, String bomFile, String framework, String dotNetVersionAndPlatform) {
        String[] nameAndVersion = dependencyKey.split(SLASH);
        Pair<String, String> nupkgDetails = retrieveNupkgDetails(library);
        String nupkgName = nupkgDetails.getKey();
        String nupkgFilePath = nupkgDetails.getValue();
        // Updates dotnetPlatform before populateModulesToPaths, whose runtime search reads it in
        // determineCorrectPath.
        populateDotnetVersionAndPlatform(dotNetVersionAndPlatform);
        if (nupkgFilePath != null && projectPathsToDependencies.containsKey(nupkgFilePath)) {
            // skipping on duplicate dependency for same project
            return null;
        }

        DependencyInfo result;

        if (nupkgFilePath != null && pathsToDependencies.containsKey(nupkgFilePath)) {
            // found the same resolved dependency already
            result = DependencyInfoUtils.shallowPartialClone(pathsToDependencies.get(nupkgFilePath));
            populateModulesToPaths(result, target, library, dependencyKey);
            projectPathsToDependencies.put(nupkgFilePath, result);
        } else {
            // parse new dependency
            result = new DependencyInfo();
            result.setGroupId(nameAndVersion[0]);
            result.setArtifactId(nameAndVersion[0]);
            result.setVersion(nameAndVersion[1]);
            result.setFilename(nupkgName);
            result.setSystemPath(nupkgFilePath);
            result.setDependencyFile(bomFile);
            result.setLanguageVersion(framework);

            populateDependencySha(result, nupkgFilePath);
            if (nupkgFilePath != null) {
                pathsToDependencies.put(nupkgFilePath, result);
                projectPathsToDependencies.put(nupkgFilePath, result);
            }

            populateModulesToPaths(result, target, library, dependencyKey);
        }
        // Applies to cached clones too; system packages, which survive only when
        // resolveSystemPackages is true, are left without this assignment.
        setDependencyType(result, target);
        return result;
    }

    private void setDependencyType(DependencyInfo result, AssetsTarget target) {
        boolean isSystemPackage = isSystemPackage(target);
        if (!isSystemPackage) {
            result.setDependencyType(DependencyType.NUGET);
        }
    }

    /**
     * Splits at the first colon, so 'abc:1.2.3' sets platform abc and version 1.2.3. An empty
     * string leaves both fields as they were, possibly from an earlier call.
     */
    private void populateDotnetVersionAndPlatform(String dotNetVersionAndPlatform) {
        if (!dotNetVersionAndPlatform.equals("")) {
            dotnetVersion = dotNetVersionAndPlatform.substring(dotNetVersionAndPlatform.indexOf(':') + 1);
            dotnetPlatform = dotNetVersionAndPlatform.substring(0, dotNetVersionAndPlatform.indexOf(':'));
        }
    }


    /**
     * Finds the first listed file ending in .nupkg.sha512 and drops its last extension to get the
     * .nupkg name. Returns that name with the absolute path in the first package folder where
     * <folder>/<library path>/<name> exists; for files [foo.1.0.0.nupkg.sha512] and path foo/1.0.0
     * it checks <folder>/foo/1.0.0/foo.1.0.0.nupkg. When nothing is found it returns a pair of two
     * nulls, never null itself.
     */
    private Pair<String, String> retrieveNupkgDetails(AssetsLibrary library) {
        Pair<String, String> nupkg = null;
        if (library != null && library.getFiles() != null) {
            Optional<String> first = library.getFiles().stream().filter(fileName -> fileName.endsWith(DOT_NUPKG_SHA)).findFirst();

            if (first.isPresent()) {
                String nupkgName = first.get();
                nupkgName = nupkgName.substring(0, nupkgName.lastIndexOf("."));

                // searching
                for (String path : nugetPackagesPath) {
                    Path nupkgPath = Paths.get(path, library.getPath(), nupkgName);
                    String nupkgFilePath = nupkgPath.toAbsolutePath().toString();
                    File file = new File(nupkgFilePath);
                    if (file.exists()) {
                        nupkg = new Pair<>(nupkgName, nupkgFilePath);
                        break;
                    }
                }
            }
        }

        if (nupkg == null) {
            // not found
            nupkg = new Pair<>(null, null);
        }
        return nupkg;
    }

    /**
     * Sets Sha1 from the .nupkg content when the file was found, and always tries an additional
     * SHA1 from the lower-cased name, version and NuGet type, also stored as a checksum. Each step
     * fails on its own: its exception is logged and only that value stays unset.
     */
    private void populateDependencySha(DependencyInfo dependencyInfo, String nupkgFilePath) {
        try {
            // calculate SHA1 if able
            if (nupkgFilePath != null) {
                dependencyInfo.setSha1(DependencyCalculator.calculateSHA1(new File(nupkgFilePath)));
            }
        } catch (Exception e) {
            logger.debug("Failed calculating Sha1 for {}", nupkgFilePath, e);
        }

        try {
            String additionalSha1 = hashCalculator.calculateSha1ByNameVersionAndType(
                    dependencyInfo.getArtifactId().toLowerCase(),
                    dependencyInfo.getVersion(),
                    DependencyType.NUGET);

            dependencyInfo.setAdditionalSha1(additionalSha1);
            dependencyInfo.addChecksum(ChecksumType.ADDITIONAL_SHA1, additionalSha1);
        } catch (Exception e) {
            logger.debug("Failed calculating AdditionalSha1 for {} {}", dependencyInfo.getArtifactId(), dependencyInfo.getVersion(), e);
        }
    }

    /**
     * finds modules to paths
     */
    private void populateModulesToPaths(DependencyInfo dependencyInfo, AssetsTarget target, AssetsLibrary library, String nupkgNamePath) {
        // Does nothing unless impact analysis is on and the target exists. The map is cleared so
        // that only paths found for this target remain in it.
        if (!isImpactAnalysisEnabled || target == null) {
            return;
        }
        boolean isSkippedAlready = false;
        dependencyInfo.initAnalysisInputs();

        Map<String, String> modulesToPaths = dependencyInfo.getAnalysisInputs().getModulesToPaths();
        modulesToPaths.clear();
        Set<String> relatedFiles = getRelatedFiles(target);

        if (CollectionUtils.isNotEmpty(relatedFiles)) {
            for (String file : relatedFiles) {

                // When several files are listed, a non-binary file is skipped unless the previous
                // file was skipped. In a run of non-binary files, every other one therefore
                // reaches the runtime search below, in HashSet iteration order.
                if (relatedFiles.size() > 1 && !isBinaryFile(file) && !isSkippedAlready) {
                    isSkippedAlready = true;
                    continue;
                } else {
                    isSkippedAlready = false;
                }

                if (isBinaryFile(file)) {
                    addNugetFileToModulesToPaths(modulesToPaths, nupkgNamePath, file);
                    // For a project reference, the referenced project's folder is the parent of
                    // the library path resolved against the bom file's folder; bom
                    // /src/App/App.csproj with path ../Lib/Lib.csproj gives /src/Lib. DLLs with
                    // this file's simple name under a bin path there are added.
                    if (PROJECT.equals(target.getType())) {
                        Path baseProj = Paths.get(dependencyInfo.getDependencyFile()).getParent();
                        String referencedProject = baseProj.resolve(library.getPath()).getParent().normalize().toString();
                        String fileSimpleName = new File(file).getName();
                        Map<String, String> projectDLLs = searchProjectReferenceDLLs(referencedProject, fileSimpleName);
                        if (!projectDLLs.isEmpty()) {
                            modulesToPaths.putAll(projectDLLs);

                            // set sha1
                            if (StringUtils.isBlank(dependencyInfo.getSha1())) {
                                dependencyInfo.setSha1(calculateFirstSHA1(projectDLLs));
                            }
                            // Stops at the first file that yields project DLLs, so later related
                            // files are not looked up.
                            break;
                        }
                    }

                    // runtime native and search in run time folder
                } else if (this.resolveSystemPackages && OsUtils.isWindows()) {
                    String runTimeDLL = searchRunTimeDLL(nupkgNamePath);

                    if (runTimeDLL != null) {
                        File fileExist = new File(runTimeDLL);
                        if (fileExist.exists()) {
                            modulesToPaths.put(nupkgNamePath, runTimeDLL);
                            logger.debug("populateModulesToPaths - dependency file {}, found location: {}.", nupkgNamePath, runTimeDLL);
                        }
                    }
                }
            }
        } else {
            // check if there are any DLL files listed in the library
            checkForLibraryDllFile(dependencyInfo, library, nupkgNamePath);
        }
        // A non-project package with no module found is flagged empty; project targets are never
        // flagged.
        if (modulesToPaths.isEmpty() && !(PROJECT.equals(target.getType()))) {
            dependencyInfo.getAnalysisInputs().setEmptyDependency(true);
        }

        DependencyInfoUtils.printModulesToPaths(dependencyInfo);
    }

    /**
     * Takes runtime and runtimeTargets assets first, uses compile assets only when both give
     * nothing, and always adds resource assets.
     */
    private Set<String> getRelatedFiles(AssetsTarget target) {
        // find related library files to associate paths
        Set<String> relatedFiles = new HashSet<>();

        if (target.getRuntime() != null) {
            relatedFiles.addAll(target.getRuntime().keySet());
        }

        if (target.getRuntimeTargets() != null) {
            relatedFiles.addAll(target.getRuntimeTargets().keySet());
        }

        if (relatedFiles.isEmpty() && target.getCompile() != null) {
            relatedFiles.addAll(target.getCompile().keySet());
        }

        if (target.getResource() != null) {
            relatedFiles.addAll(target.getResource().keySet());
        }
        return relatedFiles;
    }

    /**
     * Tries every .dll listed in the library against the package folders. The library must not be
     * null here, and the modules map must already exist, which initAnalysisInputs in
     * populateModulesToPaths ensures.
     */
    private void checkForLibraryDllFile(DependencyInfo dependencyInfo, AssetsLibrary library, String nupkgNamePath) {
        AnalysisInputs analysisInputs = dependencyInfo.getAnalysisInputs();

        if (CollectionUtils.isEmpty(library.getFiles())) {
            return;
        }

        for (String file : library.getFiles()) {
            if (file.endsWith(DLL_EXTENSION)) {
                addNugetFileToModulesToPaths(analysisInputs.getModulesToPaths(), nupkgNamePath, file);
            }
        }
    }

    /**
     * update modulesToPaths with a new file if exist
     */
    private void addNugetFileToModulesToPaths(Map<String, String> modulesToPaths, String nupkgNamePath, String file) {
        for (String path : nugetPackagesPath) {
            Path nupkgPath;
            // outside Windows the package name is looked up in lower case
            if (!OsUtils.isWindows()) {
                nupkgPath = Paths.get(path, nupkgNamePath.toLowerCase(), file);
            } else {
                nupkgPath = Paths.get(path, nupkgNamePath, file);
            }

            String fullPath = nupkgPath.toAbsolutePath().toString();
            if (new File(fullPath).exists()) {
                modulesToPaths.put(file, fullPath);
                break;
            }
        }
    }

    /**
     * searching for DLL files locations relative to project
     */
    private Map<String, String> searchProjectReferenceDLLs(String scanFolder, String fileToSearch) {
        Map<String, String> result = new HashMap<>();
        logger.debug("searchProjectReferenceDLLs - Searching for file: {}, in {} ", fileToSearch, scanFolder);
        String[] directoryContent = filesScanner.getDirectoryContent(scanFolder, new String[]{PRE_REGEX_DIR + fileToSearch}, new String[]{}, false, false, false);
        if (directoryContent != null && directoryContent.length > 0) {
            for (String path : directoryContent) {
                // filter path's that contain the "bin" directory in their full path
                if (path.contains("bin")) {
                    String absPath = Paths.get(scanFolder, path).toString();
                    logger.debug("searchProjectReferenceDLLs - path found: {} ", absPath);
                    result.put(path, absPath);
                }
            }
        }
        logger.debug("searchProjectReferenceDLLs - Searching for file: {}, in {} ", fileToSearch, scanFolder);
        return result;
    }

    /**
     * Hashes whichever path the map yields first, and with a HashMap that choice is not ordered.
     * Returns null for an empty map or on IOException.
     */
    private String calculateFirstSHA1(Map<String, String> modulesToPaths) {
        String sha1 = null;
        Optional<String> firstDLL = modulesToPaths.values().stream().findFirst();
        if (firstDLL.isPresent()) {
            try {
                sha1 = DependencyCalculator.calculateSHA1(new File(firstDLL.get()));
            } catch (IOException e) {
                logger.debug("calculateFirstSHA1 failed for: {}", firstDLL.get(), e);
            }
        }
        return sha1;
    }

    /**
     * Counts .dll, .so and .dylib as binaries, unlike isSystemPackage, which looks only at .dll.
     */
    private boolean isBinaryFile(String file) {
        return file.endsWith(DLL_EXTENSION) || file.endsWith(SO_EXTENSION) || file.endsWith(DYLIB_EXTENSION);
    }

    /**
     * searching for the DLL file in the dotnet runtime folders, then in the Global Assembly Cache
     */
    private String searchRunTimeDLL(String file) {
        logger.debug("searchRunTimeDLL - Searching for file: {}", file);
        String version = file.substring(file.indexOf(SLASH) + 1);
        file = file.substring(0, file.indexOf(SLASH));
        if (file.contains(RUNTIME_NATIVE)) {
            file = SLASH + file.substring(file.indexOf(RUNTIME_NATIVE) + RUNTIME_NATIVE.length() + 1);
        }
        file = PRE_REGEX + file + DLL_EXTENSION;
        String path = getPathFromDotNetPath(file, version);
        if (path == null) {
            // search in GAC - Global Assembly Cache
            path = getPathFromGAC(file);
        }
        logger.debug("searchRunTimeDLL - result: {}", path);
        return path;
    }

    /**
     * search in Global Assembly Cache [GAC] for the DLL file
     * Returns the dll path if found, or null otherwise.
     */
    private String getPathFromGAC(String file) {
        // Returns the first match under the Windows assembly folder, as the scanner reports it, or
        // null when there is none.
        String[] directoryContent = filesScanner.getDirectoryContent(WIN_ASSEMBLIES_DIR, new String[]{file}, new String[]{}, false, false, false);
        if (directoryContent.length == 0) {
            return null;
        }
        return directoryContent[0];
    }

    /**
     * search in Run Time folder for the DLL file
     * Returns the dll path if found, or null otherwise.
     */
    private String getPathFromDotNetPath(String file, String version) {
        // Scans each distinct dotnet root once, since several runtimes can share one root. Returns
        // the root joined by plain concatenation with the first entry determineCorrectPath
        // accepts, which relies on stored roots ending in a separator. runTimePaths is non-null
        // here because collectDependencies stops when detection fails.
        String dllPath = null;
        Set<String> runTimePathsValues = new HashSet<>(runTimePaths.values());
        for (String dirPath : runTimePathsValues) {
            String[] directoryContent = filesScanner.getDirectoryContent(dirPath, new String[]{file}, new String[]{}, false, false, false);
            if (directoryContent.length > 0) {
                String path = determineCorrectPath(directoryContent, version);
                if (path != null) {
                    dllPath = dirPath + path;
                    break;
                }
            }
        }
        return dllPath;
    }

    /**
     * Returns the first entry whose embedded version passes the check against the package version;
     * entries without a version are skipped. Unless the platform contains netstandard, the entry
     * with dots removed and lower-cased must also contain the platform string;
     * shared/Microsoft.NETCore.App/6.0.5/System.Memory.dll becomes
     * shared/microsoftnetcoreapp/605/systemmemorydll. With the empty default platform any valid
     * version matches.
     */
    private String determineCorrectPath(String[] directoryContent, String version) {
        for (String dirContent : directoryContent) {
            String extractedVersion = extractVersion(dirContent);
            if (extractedVersion == null) {
                continue;
            }
            boolean isVersionValid = isVersionValid(version, extractedVersion);

            // if dotnet platform is NetStandard - ignore dotnet version
            if (!dotnetPlatform.contains(NET_STANDARD)) {
                String dirContentUpdated = dirContent.replace(".", "").toLowerCase();
                if (isVersionValid && dirContentUpdated.contains(dotnetPlatform)) {
                    return dirContent;
                }
            } else if (isVersionValid) {
                return dirContent;
            }
        }
        return null;
    }

    private boolean isVersionValid(String version, String extractedVersion) {
        return NugetDependencyResolver.versionLogicValidation(Collections.singletonList(extractedVersion), Collections.singletonList(version));
    }

    /*
     *  Extracting the version from the end of this string - netstandard2.0/5.0.0/
     * Searching Regex format - "#.#.#"
     * Returning the version -> 5.0.0
     */
    private String extractVersion(String dirContent) {
        String version;
        Pattern pattern = Pattern.compile(VERSION_REGEX);
        Matcher matcher = pattern.matcher(dirContent);
        if (matcher.find()) {
            String subString = dirContent.substring(matcher.start());
            version = subString.substring(0, subString.indexOf(File.separator));
        } else {
            version = null;
        }
        return version;
    }

    /**
     * create tree from all the dependencies that each node has sub-dependencies names
     * subDependenciesMap - to all direct nodes and stores all his sub dependencies names
     */
    private void buildHierarchyTree(List<DependencyInfo> dependencies, Map<DependencyInfo, Set<String>> subDependenciesMap, Map<String, DependencyInfo> idsToDependencies) {
        // Each top-level node stays the original object and gets a subtree of clones. Every walk
        // has its own visited set seeded with that node's name, so a package shared by two
        // top-level nodes appears under both.
        logger.debug("NugetAssetsJsonCollector - buildHierarchyTree - START");

        for (DependencyInfo direct : dependencies) {
            Set<String> resolvedDependencies = new HashSet<>();
            resolvedDependencies.add(direct.getArtifactId());

            logger.debug("NugetAssetsJsonCollector - buildHierarchyTree - Building tree for direct dependency :{}-{}", direct.getArtifactId(), direct.getVersion());

            Set<String> childrenNames = subDependenciesMap.get(direct);
            List<DependencyInfo> children = buildHierarchyTree(childrenNames, idsToDependencies, subDependenciesMap, resolvedDependencies);
            direct.setChildren(children);
        }

        logger.debug("NugetAssetsJsonCollector - buildHierarchyTree - END - tree size: {}", DependencyInfoUtils.countTreeSize(dependencies));
    }

    /**
     * Adds a shallow partial clone for each child name that has a node and is not yet in
     * resolvedDependencies, then recurses into that clone's dependency names. The set is shared
     * across the whole walk below one top-level node, so a package reached by two paths appears
     * only under the first one visited. Names without a node, such as filtered system packages,
     * are dropped.
     */
    private List<DependencyInfo> buildHierarchyTree(Set<String> childrenNames,
                                                    Map<String, DependencyInfo> idsToDependencies, Map<DependencyInfo, Set<String>> subDependenciesMap,
                                                    Set<String> resolvedDependencies) {
        List<DependencyInfo> children = new LinkedList<>();
        if (childrenNames != null) {
            for (String childName : childrenNames) {
                // checks if this 'direct' already resolved as child of child to avoid recursive references (a->b->c->a)
                if (!resolvedDependencies.contains(childName) && idsToDependencies.containsKey(childName)) {

                    DependencyInfo childDependencyInfo = DependencyInfoUtils.shallowPartialClone(idsToDependencies.get(childName));

                    resolvedDependencies.add(childName);
                    children.add(childDependencyInfo);

                    // recurse
                    List<DependencyInfo> subChildren = buildHierarchyTree(
                            subDependenciesMap.get(childDependencyInfo), idsToDependencies, subDependenciesMap, resolvedDependencies);

                    childDependencyInfo.setChildren(subChildren);
                }
            }
        }
        return children;
    }

}
