/*
 * Resolves NuGet dependencies for .NET projects from the .csproj, .nuspec and packages.config
 * files handed in by the scan, and wraps each file's non-empty dependency list as a project in a
 * ResolutionResult. For a .csproj it can first run a restore through the nuget or dotnet CLI. It
 * then favours packages read from a project.assets.json, found under obj or through a
 * Directory.Build.Props BaseIntermediateOutputPath, over the declared PackageReferences, merges in
 * a sibling packages.config, and can recurse into referenced projects. The collectors, the
 * csproj-to-assets map and the set of folders already searched for Directory.Build.Props outlive a
 * single bom file and persist for the life of the resolver. The class also supplies scan patterns,
 * recommendation rules and end-user-analysis checks that parse the app path and query installed
 * dotnet runtimes and SDKs.
 */
package org.lorlerix.agent.dependency.resolver.nuget;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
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
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolution.IResolverEUA;
import org.lorlerix.agent.dependency.resolution.IResolverQuick;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.agent.dependency.resolver.nuget.model.assets.ProjectAssets;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.Csproj;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.DirectoryBuildProps;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.ItemGroup;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.PackageReference;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.PropertyGroup;
import org.lorlerix.agent.dependency.resolver.nuget.model.pkgconfig.PackagesLockJson;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.DIHelper;
import org.lorlerix.utils.FailErrorLevelHandler;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.eua.ViaLanguage;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * The resolver is tied to the nuget.resolveDependencies flag and to recommendation keys under the
 * nuget prefix. It serves both the full resolution path and the quick-mode path that only reads
 * lock and assets files.
 */
@EnableRecommendation(prefix = "nuget")
@EnableDependencyResolver(enableFlags = {"nuget.resolveDependencies"})
public class NugetDependencyResolver extends AbstractDependencyResolver implements IResolverEUA, IResolverQuick {

    private static final Logger logger = LoggerFactory.getLogger(NugetDependencyResolver.class);
    // A named logger shared across resolvers, so quick-mode messages are grouped apart from this
    // class's own log.
    private static final Logger quickModeLogger = LoggerFactory.getLogger("quick_mode_logger");

    private static final String CSHARP = ".cs";
    private static final String CSPROJ = ".csproj";
    private static final String NUSPEC = ".nuspec";
    private static final String HELP_PARAMETER = "help";
    private static final String RESTORE = "restore";
    private static final String PACKAGES_CONFIG = "packages.config";
    private static final String ASSETS_JSON = "project.assets.json";
    // Matched with equalsIgnoreCase, so a file named Directory.Build.props on disk is still found.
    private static final String DIRECTORY_BUILD_PROPS = "Directory.Build.Props";

    private static final String PRE_STEP_ERROR_MSG = "nuget.runPreStep=true but the pre-step failed";

    private static final String OS_NAME = "os.name";
    private static final String LIST_RUNTIME = "--list-runtimes";
    private static final String LIST_SDKS = "--list-sdks";
    private static final String MICROSOFT_NET_CORE = "Microsoft.NETCore";
    private static final String MICROSOFT_NET_FRAMEWORK = "Microsoft.NETFramework";
    // Minimum versions for the end-user-analysis check. Any installed version that compares equal
    // or higher to any entry here satisfies it.
    private static final List<String> DOTNET_CORE_VERSION = Collections.singletonList("2.0.0");
    private static final List<String> DOTNET_SDK_VERSIONS = Collections.singletonList("2.0.0");
    private static final List<String> DOTNET_FRAMEWORK_VERSIONS = Collections.singletonList("4");
    // Field positions after splitting a dotnet listing line on spaces. "Microsoft.NETCore.App
    // 3.1.0 [path]" yields the version at index 1, while an SDK line "6.0.100 [path]" yields it at
    // index 0.
    private static final int RUNTIME_VERSION_INDEX = 1;
    private static final int SDK_VERSION_INDEX = 0;
    // Finds the first run of digits, a dot and more digits anywhere in the app path. In
    // "C:\bin\net6.0\App.dll" it matches "6.0".
    private static final String VERSION_REGEX = "(\\d+\\.)(\\d+)(\\.*)(\\d*\\.*)";
    // Finds the first "net" followed by letters. In "C:\bin\net6.0\App.dll" it matches "net", and
    // the version digits are left to VERSION_REGEX.
    private static final String NET_REGEX = "net([a-zA-Z])*";
    // A packagesDirectory or ProjectReference path starting with this prefix is joined onto the
    // folder of the current bom file instead of being used as given.
    public static final String RELATIVE_PREFIX = "..";
    public static final String NETSDK_1080_WARN = "NETSDK1080";
    // In a NETSDK1080 restore warning, the package id is the first word after this phrase. That id
    // is recorded in warningReference so the reference is dropped when merging.
    public static final String NETSDK_1080_WARN_STR = "A PackageReference to";
    public static final String PACKAGES_LOCK_JSON = "packages.lock.json";
    private static final String NUGET_DOTNET_NOT_AVAILABLE = "Make sure nuget/detnet CLI is installed and run the command manually.";
    // The MSBuild property read from each PropertyGroup of a Directory.Build.Props to locate
    // redirected obj folders that hold project.assets.json files.
    private static final String BASE_INTERMEDIATE_OUTPUT_PATH = "BaseIntermediateOutputPath";


    private String preferredCommand;
    // The command that prints the global-packages folder for the preferred tool.
    // extractGlobalDirectory parses its first output line.
    private String[] packagesCommand;
    private boolean ignoreSourceFiles;
    private boolean resolveSystemPackages;
    // Lower-cased package ids taken from NETSDK1080 warnings of restores run for the current bom
    // file. The map is cleared at the start of each bom file, and mergeAssetsAndCsproj leaves out
    // csproj dependencies whose id is listed here.
    public Map<String, Boolean> warningReference;
    private boolean runPreStep;
    private String packagesDirectory;
    private String appPath;
    // Holds "platform:version", for example "net:6.0". It is empty until extractDotNetVersion runs
    // during the end-user-analysis pre-check, and it is handed to the assets collector unchanged.
    private String dotNetVersionAndPlatform;
    private boolean resolveNuspec;
    private boolean resolveCsproj;
    private boolean resolvePkgConfig;
    private boolean resolveAssets;
    private boolean resolveInnerProjects;
    private NugetParser nugetParser;
    private NugetAssetsJsonCollector assetsCollector;
    private NugetCsprojCollector csprojCollector;
    private NugetPackagesConfigCollector packagesCollector;
    private NuspecCollector nuspecCollector;
    // The installed nuget version is probed once, on the first packages.config resolution, and the
    // answer is cached in the next field for every later file.
    private boolean isNugetVersionChecked;
    private boolean isNugetVersionAboveOrEqual4_9;
    // Maps a csproj path string to the project.assets.json that restored it, as read from assets
    // files under Directory.Build.Props output paths. Entries accumulate across bom files and are
    // never removed.
    private  Map<String, String> csProjToAssets;
    // Folders already searched for Directory.Build.Props. They are shared across bom files so each
    // folder is listed at most once per resolver.
    private  Set<String> scannedForDirectoryBuildProps;

    // Leaves every field at its Java default. resolveDependencies calls warningReference.clear(),
    // so resolving needs the map that the properties constructor builds.
    public NugetDependencyResolver() {
    }

    // Each Boolean flag is cast and unboxed, so those keys must be present with Boolean values. A
    // missing key fails here with a NullPointerException.
    public NugetDependencyResolver(Map<String, Object> properties) {
        warningReference = new HashMap<>();
        ignoreSourceFiles = (Boolean) properties.get("nuget.ignoreSourceFiles");
        runPreStep = (Boolean) properties.get("nuget.runPreStep");
        packagesDirectory = (String) properties.get("nuget.packagesDirectory");
        resolveNuspec = (Boolean) properties.get("nuget.resolveNuspecFiles");
        resolveCsproj = (Boolean) properties.get("nuget.resolveCsProjFiles");
        resolvePkgConfig = (Boolean) properties.get("nuget.resolvePackagesConfigFiles");
        resolveAssets = (Boolean) properties.get("nuget.resolveAssetsFiles");
        resolveInnerProjects = (Boolean) properties.get("nuget.csProj.resolveProjectReference");
        String preferredEnv = (String) properties.get("nuget.preferredEnvironment");
        appPath = (String) properties.get("appPath");
        dotNetVersionAndPlatform = "";
        failErrorLevelHandler = FailErrorLevelHandler.getInstance();
        nugetParser = new NugetParser();
        resolveSystemPackages = (Boolean) properties.get("nuget.resolveSystemPackages");
        nuspecCollector = new NuspecCollector();
        // Any value other than "nuget", compared ignoring case and including null, selects dotnet.
        setPreferredCommand(preferredEnv);
        isNugetVersionAboveOrEqual4_9 = false;
        isNugetVersionChecked = false;
        // A blank packages directory is replaced by a fresh temp folder, which is deleted at the end
        // of the run. A supplied directory is the user's own and is kept.
        if (StringUtils.isBlank(packagesDirectory)) {
            // The temp folder is requested with UNIQUE_DOTNET_TEMP_FOLDER and becomes the
            // -PackagesDirectory/--packages target for fallback restores.
            packagesDirectory = new FilesUtils().createTmpFolder(false, TempFolders.UNIQUE_DOTNET_TEMP_FOLDER);
        }
        csProjToAssets = new TreeMap<>();
        scannedForDirectoryBuildProps = new HashSet<>();
    }

    // Each bom file is matched by suffix in the order csproj, nuspec, packages.config, and only
    // when its flag is on. It is resolved into a fresh list and becomes its own AgentProjectInfo
    // keyed to the file's path.
    @Override
    protected ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) {
        // Collectors are built on the first call and reused afterwards. They take
        // isImpactAnalysisEnabled and resolveSystemPackages as they stand at that moment.
        initializeDependencyCollectors();
        logger.debug("NugetDependencyResolver - resolveDependencies - START");
        Map<AgentProjectInfo, Path> projectsMap = new HashMap<AgentProjectInfo, Path>();
        for (String bomFile : bomFiles) {
            List<DependencyInfo> allDependencies = new LinkedList<>();
            // Clearing here keeps NETSDK1080 ids seen while restoring one bom file from filtering
            // the next one.
            warningReference.clear();
            if (resolveCsproj && bomFile.endsWith(CSPROJ)) {
                resolveCsproj(bomFile, allDependencies);
            } else if (resolveNuspec && bomFile.endsWith(NUSPEC)) {
                List<DependencyInfo> nuspecDependencyInfo = nuspecCollector.collectDependencies(bomFile);
                if (nuspecDependencyInfo != null) {
                    allDependencies.addAll(nuspecDependencyInfo);
                }
            } else if (resolvePkgConfig && bomFile.endsWith(PACKAGES_CONFIG)) {
                // A null Csproj marks a standalone packages.config. That lets
                // resolvePackagesConfig skip it when a .csproj sits in the same folder, and starts
                // it with an empty csproj dependency list.
                List<DependencyInfo> packagesDependencies = resolvePackagesConfig(null,bomFile,new LinkedList<>());
                if (packagesDependencies != null) {
                    allDependencies.addAll(packagesDependencies);
                }
            }

            // A file with no dependencies produces no project and is only logged.
            if (!allDependencies.isEmpty()) {
                if (isImpactAnalysisEnabled) {
                    // The end-user-analysis data is initialised on the combined list of the file
                    // before it is attached to the project.
                    DIHelper.initEUAData(allDependencies);
                }
                AgentProjectInfo agentProjectInfo = new AgentProjectInfo();
                agentProjectInfo.setDependencies(allDependencies);
                projectsMap.put(agentProjectInfo, Paths.get(bomFile));
            } else {
                logger.warn("NugetDependencyResolver - resolveDependencies - skipping {}, no dependencies found!", bomFile);
            }
        }

        ResolutionResult rs = new ResolutionResult(projectsMap, this.getExcludesOfManifestScan(), DependencyType.NUGET, topLevelFolder);
        logger.debug("NugetDependencyResolver - resolveDependencies - END");
        return rs;
    }

    private void initializeDependencyCollectors() {
        if (assetsCollector == null) {
            assetsCollector = new NugetAssetsJsonCollector(isImpactAnalysisEnabled, resolveSystemPackages);
        }
        if (csprojCollector == null) {
            csprojCollector = new NugetCsprojCollector(isImpactAnalysisEnabled);
        }
        if (packagesCollector == null) {
            packagesCollector = new NugetPackagesConfigCollector(isImpactAnalysisEnabled);
        }
    }

    // Quick mode resolves only bom files that already have resolution output on disk. A .csproj
    // needs an obj/project.assets.json, a Directory.Build.Props mapping or a packages.lock.json
    // beside it. A packages.config needs a packages.lock.json. A .nuspec matches neither branch
    // and is dropped. For example, App.csproj with obj/project.assets.json is kept, while a
    // packages.config without a lock file is logged and skipped.
    @Override
    public ResolutionResult resolveInQuickMode(String projectFolder, String topLevelFolder, Set<String> bomFiles) {
        Set<String> goodBomFiles = new HashSet<>();
        for (String bomFile : bomFiles) {
            // extractAssetsJsonFilePath may search Directory.Build.Props files and fill
            // csProjToAssets as a side effect. The later full resolution of the same file reuses
            // those mappings.
            if (bomFile.endsWith(CSPROJ) && (StringUtils.isNotEmpty(extractAssetsJsonFilePath(bomFile)) || isPackagesLockExist(bomFile))) {
                goodBomFiles.add(bomFile);
            }
            else if (bomFile.endsWith(PACKAGES_CONFIG) && isPackagesLockExist(bomFile)) {
                goodBomFiles.add(bomFile);

            } else {
                quickModeLogger.error(
                        "Could not found equivalent lock file for {} therefore it won't be parsed. Make sure your project is built ",
                        bomFile);
            }
        }
        // Stays null if resolution throws. The caller receives null rather than a partial result.
        ResolutionResult resolutionResult = null;
        try {
            resolutionResult = resolveDependencies(projectFolder, topLevelFolder, goodBomFiles);
        } catch (Exception e) {
            quickModeLogger.warn("An error occurred resolving nuget dependencies.");
            quickModeLogger.error("An exception occurred resolving nuget dependencies: ", e);
        }
        return resolutionResult;
    }

    @Override
    public Collection<String> getExcludesOfManifestScan() {
        List<String> excludes = new LinkedList<>();
        // Project files under a MigrationBackup folder are excluded from manifest scanning.
        excludes.add("**/MigrationBackup" + OsUtils.SYS_FILE_SEPARATOR + "**/*" + CSPROJ);

        // should ignore code files?
        if (ignoreSourceFiles) {
            excludes.add("**/*" + CSHARP);
        }
        return excludes;
    }

    @Override
    public DependencyType getDependencyType() {
        return DependencyType.NUGET;
    }

    @Override
    public String getDependencyTypeName() {
        return DependencyType.NUGET.name();
    }

    // Only enabled file types contribute. With all three flags off the array is empty.
    @Override
    public String[] getBomPattern() {
        List<String> patterns = new LinkedList<>();
        if (resolveCsproj) {
            patterns.add("**/*" + CSPROJ);
        }
        if (resolveNuspec) {
            patterns.add("**/*" + NUSPEC);
        }
        if (resolvePkgConfig) {
            patterns.add("**/" + PACKAGES_CONFIG);
        }
        return patterns.toArray(new String[0]);
    }

    @Override
    public Collection<String> getManifestFiles() {
        List<String> resultManifestFiles = new LinkedList<>();
        if (resolveCsproj) {
            resultManifestFiles.add(CSPROJ);
        }
        if (resolveNuspec) {
            resultManifestFiles.add(NUSPEC);
        }
        if (resolvePkgConfig) {
            resultManifestFiles.add(PACKAGES_CONFIG);
        }
        return resultManifestFiles;
    }

    @Override
    protected Collection<String> getLanguageExcludes() {
        return new ArrayList<>();
    }

    @Override
    public Collection<String> getSourceFileExtensions() {
        return new ArrayList<>(Arrays.asList(CSHARP));
    }

    @Override
    public String[] getValidateCommandParams() {
        // the preferred command is validated only on Windows machines
        return OsUtils.isWindows() ? new String[]{preferredCommand, HELP_PARAMETER} : new String[]{};
    }

    // Files whose presence feeds recommendationHandler: .cs acts as the gate and the others choose
    // which flags to suggest.
    @Override
    public Collection<String> getRecommendationIncludes() {
        List<String> includes = new LinkedList<>();
        includes.add("**/*" + NUSPEC);
        includes.add("**/*" + CSPROJ);
        includes.add("**/*" + CSHARP);
        includes.add("**/" + ASSETS_JSON);
        includes.add("**/" + PACKAGES_CONFIG);
        return includes;
    }

    // Nothing is suggested unless at least one .cs file was found. A .nuspec anywhere enables
    // nuspec resolution. packages.config and .csproj count only when isExcludedTargetFolder
    // returns true for them, and project.assets.json is checked only after such a .csproj is
    // found.
    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
        //file .cs present
        Optional<String> csFileFound = filesSet.stream().filter(file -> file.endsWith(CSHARP)).findFirst();
        if (!csFileFound.isPresent()) {
            return;
        }
        //file .nuspec exists
        Optional<String> nuspecFileFound = filesSet.stream().filter(file -> file.endsWith(NUSPEC)).findFirst();
        if (nuspecFileFound.isPresent()) {
            addAndPrintIfAbsent(params, "nuget.resolveDependencies", ".NET");
            addAndPrintIfAbsent(params, "nuget.resolveNuspecFiles", NUSPEC);
        }
        //file packages.config exists in the target folder
        Optional<String> pkgConfigFileFound = filesSet.stream().filter(file -> file.endsWith(PACKAGES_CONFIG) && this.isExcludedTargetFolder(file)).findFirst();
        if (pkgConfigFileFound.isPresent()) {
            addAndPrintIfAbsent(params, "nuget.resolvePackagesConfigFiles", PACKAGES_CONFIG);
        }
        //file .csproj exists in the target folder
        Optional<String> csprojFileFound = filesSet.stream().filter(file -> file.endsWith(CSPROJ) && this.isExcludedTargetFolder(file)).findFirst();
        if (csprojFileFound.isPresent()) {
            addAndPrintIfAbsent(params, "nuget.resolveDependencies", ".NET");
            addAndPrintIfAbsent(params, "nuget.resolveCsProjFiles", CSPROJ);
            //file project.assets.json exists in the target folder
            Optional<String> assetsFileFound = filesSet.stream().filter(file -> file.endsWith(ASSETS_JSON) && this.isExcludedTargetFolder(file)).findFirst();
            if (assetsFileFound.isPresent()) {
                addAndPrintIfAbsent(params, "nuget.resolveAssetsFiles", ASSETS_JSON);
            }
        }
    }

    // A key already present in params is left as it is, even when its value is false. Only new
    // keys are set to true and logged.
    private void addAndPrintIfAbsent(Map<String, Object> params, String key, String detected) {
        if (params.containsKey(key)) {
            return;
        }
        params.put(key, true);
        logger.info("{} file/folder detected, {}:{}", detected, key, true);
    }

    // Resolves one project file and appends its result to allDependencies. Nested project
    // references call back into this method with the csproj list as the target, so their results
    // join the parent before merging.
    private void resolveCsproj(String bomFile, List<DependencyInfo> allDependencies) {
        // A missing file is logged and skipped. This also ends recursion for a ProjectReference
        // that points nowhere.
        if (!new File(bomFile).exists()){
            logger.warn("{} not found",bomFile);
            return;
        }
        String  bomParentDir = null;
        // Set when the assets merge or the packages.config step returned a list. In that case
        // csProjDeps are not appended on their own at the end, since those steps were given them
        // as input.
        boolean mergedAssetsOrPackages = false;
        try {
            bomParentDir = new File(bomFile).getCanonicalFile().getParent();

        } catch (IOException e) {
            logger.debug("NugetDependencyResolver - resolveCsproj - Couldn't get {} parent directory",bomFile ,e);
        }
        String pathToCache;
        // A packagesDirectory starting with ".." is joined onto the canonical folder of the bom
        // file, so "../packages" names the packages folder beside the project's folder.
        if (packagesDirectory.startsWith(RELATIVE_PREFIX)) {
            // For packagesDirectory "../packages" and a bom in /src/App, the cache path becomes
            // /src/App/../packages.
            pathToCache = Paths.get(bomParentDir, packagesDirectory).toString();
        } else {
            pathToCache = packagesDirectory;
        }
        logger.debug("NugetDependencyResolver - resolveCsproj - START - file: {}", bomFile);
        // A plain restore is tried first. When it passes, the cache path is replaced by the
        // global-packages folder the tool reports. When it fails, a restore into packagesDirectory
        // is tried, and the cache path keeps its earlier value.
        if (runPreStep) {
            boolean restoreCommandPassed = runRestoreWithoutPackagesDirectory(bomFile);
            if (!restoreCommandPassed) {
               restoreCommandPassed = runPackagesRestore(bomFile, false, false);
            } else{
                pathToCache = extractGlobalDirectory(bomFile);
            }
            if (!restoreCommandPassed) {
                logger.warn("NugetDependencyResolver - resolveCsproj - Could not run restore command. {}", NUGET_DOTNET_NOT_AVAILABLE);
                // The failure is routed to the fail-error-level handler, which decides whether the
                // run continues.
                failErrorLevelHandler.handleFailErrorLevel(PRE_STEP_ERROR_MSG, logger, "preStep", isImpactAnalysisEnabled);
            }
        }
        List<DependencyInfo> csProjDeps = null;
        List<DependencyInfo> assetsDependencies = null;
        // An unparsable project file is skipped entirely, including its inner references and any
        // packages.config.
        Csproj csprojXml = nugetParser.parseCsprojXml(bomFile);
        if (csprojXml == null) {
            logger.warn("NugetDependencyResolver - resolveDependencies - skipping {} due to errors parsing the file", bomFile);
            return;
        }
        // When the assets file yields dependencies, PackageReference resolution is turned off for
        // this csproj. The assets list is also added to the collector's own assets list, which is
        // shared by every later csproj because the collector is reused.
        boolean resolvePackageReference = true;
        if (resolveAssets) {
            assetsDependencies = resolveAssetsJson(csprojXml, bomFile);
            if (assetsDependencies != null && !assetsDependencies.isEmpty()) {
                resolvePackageReference = false;
                csprojCollector.getAssetsDependencies().addAll(assetsDependencies);
            }
        }
        logger.debug("NugetDependencyResolver - resolveCsproj - path to nuget cache: {}", pathToCache);
        csProjDeps = csprojCollector.collectDependencies(csprojXml, bomFile, pathToCache, resolvePackageReference);
        // Runs only when csproj collection returned a list, because that list is the target of the
        // recursive calls. Each inner project repeats the pre-step, assets, packages.config and
        // merge steps for itself.
        if (csProjDeps != null && resolveInnerProjects) {
            for (ItemGroup itemGroup : csprojXml.getItemGroups()) {
                for (PackageReference projRef : itemGroup.getProjectReference()) {
                    String innerProjectPath = "";
                    String includes = FilenameUtils.separatorsToSystem(projRef.getInclude());
                    if (includes.startsWith(RELATIVE_PREFIX)) {
                        // "..\Lib\Lib.csproj" under C:\src\App\App.csproj becomes
                        // C:\src\App\..\Lib\Lib.csproj. An include without the prefix is passed as
                        // given, so File resolves it against the process working directory.
                        innerProjectPath = Paths.get(Paths.get(bomFile).getParent().toString(), includes).toAbsolutePath().toString();
                    } else {
                        innerProjectPath = includes;
                    }
                    resolveCsproj(innerProjectPath, csProjDeps);
                }
            }
        }
        if (resolveAssets) {
            // Uses the csproj list, which by now also holds inner-project dependencies, together
            // with the assets list from before the recursion.
            Collection<? extends DependencyInfo> mergeDeps = mergeAssetsAndCsproj(csProjDeps, assetsDependencies);
            if (mergeDeps != null) {
                mergedAssetsOrPackages = true;
                allDependencies.addAll(mergeDeps);
            }
        }
        if (resolvePkgConfig) {
            // packages.config beside this csproj is resolved with the csproj list as its starting
            // point.
            List<DependencyInfo> packagesDependencies = resolvePackagesConfig(csprojXml, bomFile, csProjDeps);
            if (packagesDependencies != null) {
                mergedAssetsOrPackages = true;
                allDependencies.addAll(packagesDependencies);
            }
        }
        if (!mergedAssetsOrPackages && csProjDeps != null) {
            allDependencies.addAll(csProjDeps);
        }
        logger.debug("NugetDependencyResolver - resolveCsproj - END");
    }

    // Returns null when both lists are empty, and the assets list as is when only the csproj list
    // is empty. Otherwise assets entries win per lower-cased artifactId. A csproj entry is added
    // only if its id is new and was not named in a NETSDK1080 warning. Example: assets
    // [Newtonsoft.Json], csproj [newtonsoft.json, Serilog] and warnings {serilog} give just the
    // assets Newtonsoft.Json. The result order follows HashMap order.
    private Collection<? extends DependencyInfo> mergeAssetsAndCsproj(List<DependencyInfo> csProjDeps, List<DependencyInfo> assetsDependencies) {
        if (CollectionUtils.isEmpty(csProjDeps) && CollectionUtils.isEmpty(assetsDependencies)) {
            return null;
        }
        if (CollectionUtils.isEmpty(csProjDeps)) {
            return assetsDependencies;
        }
        HashMap<String, DependencyInfo> map = new HashMap<>();
        if (assetsDependencies != null) {
            for (DependencyInfo assetsDepInfo : assetsDependencies) {
                map.putIfAbsent(assetsDepInfo.getArtifactId().toLowerCase(), assetsDepInfo);
            }
        }
        for (DependencyInfo csProjDepInfo : csProjDeps) {
            String artifactId = csProjDepInfo.getArtifactId().toLowerCase();
            if (!map.containsKey(artifactId) && !warningReference.containsKey(artifactId)) {
                map.put(artifactId, csProjDepInfo);
            }
        }
        return map.values();
    }


    // Runs packagesCommand in the bom's folder and reads only the first output line. For dotnet,
    // "global-packages: /home/u/.nuget/packages/" yields its last space-separated token. For nuget
    // the second token is taken. Empty output returns "".
    private String extractGlobalDirectory(String bomFile) {
        String globalDir="";

        String directory = Paths.get(bomFile).getParent().toString();
        Command cmd = new Command(directory, packagesCommand);
        cmd.execute();
        List<String> lines = cmd.getOutputLines();
        if(!lines.isEmpty()) {
            if("dotnet".equals(preferredCommand)){
                String[] splittedLine = lines.get(0).split(" ");
                globalDir =splittedLine[splittedLine.length -1];
            } else {
                globalDir =lines.get(0).split(" ")[1];
            }
        }
        return globalDir;
    }

    // Restores by file name from the project's own folder, with no packages folder argument, so
    // the tool uses its default cache.
    private boolean runRestoreWithoutPackagesDirectory(String csprojFile) {
        Path csprojPath = Paths.get(csprojFile);
        String runDirectory = csprojPath.getParent().toAbsolutePath().toString();
        String[] commandParams = new String[]{preferredCommand,RESTORE, csprojPath.getFileName().toString()};
        return runPreStepCommand(runDirectory, commandParams);
    }

    private boolean isNugetVersionAboveOrEqual4_9(){
        Command cmd = new Command(".", "nuget");
        cmd.setTimeout(20L);
        cmd.execute();
        List<String> lines = cmd.getOutputLines();
        int result;
        String version;
        if (lines != null && !lines.isEmpty()) {
            for (String line : lines) {
                if (line.toLowerCase().contains("nuget version")) {
                    version = line.split(" ")[2];
                    result = DependencyInfoUtils.versionCompare(version,"4.9");
                    return result == 0 || result == 1;
                }
            }
        }
        return false;
    }

    //if original value of commandParams is -PackagesDirectory => parameters for nuget.exe
    //if original value of commandParams is --packages => parameters for dotnet.exe
    public boolean runPackagesRestore(String bomFile, boolean isPackagesConfig, boolean useLockFile) {
        // Builds a six-slot command run from the file's folder. A packages.config forces nuget and
        // -PackagesDirectory. Otherwise the preferred tool is used, with dotnet taking --packages.
        // For a csproj with dotnet the command is
        // ["dotnet","restore","App.csproj","--packages",dir,""]. The last slot is "-UseLockFile"
        // only for packages.config with the lock-file flag, and an empty argument otherwise.
        Path filePath = Paths.get(bomFile);
        String runDirectory = filePath.getParent().toAbsolutePath().toString();
        String[] commandParams = new String[6];
        if (isPackagesConfig) {
            commandParams[0] = "nuget";
        }else{
            commandParams[0] = preferredCommand;
        }
        commandParams[1] = RESTORE;
        commandParams[2] = filePath.getFileName().toString();
        boolean isNugetPreferredCommand = "nuget".equals(preferredCommand);
        if ((isNugetPreferredCommand) || (isPackagesConfig)) {
            commandParams[3] = "-PackagesDirectory";
        } else if ("dotnet".equals(preferredCommand)) {
            commandParams[3] = "--packages";
        }
        commandParams[4] = packagesDirectory;

        //Lock files was introduced in Nuget 4.9
        if (useLockFile && isPackagesConfig) {
            commandParams[5] = "-UseLockFile";
        } else {
            commandParams[5] = "";
        }
        return runPreStepCommand(runDirectory, commandParams);
    }

    // Once called, the resolver uses nuget for every later restore and for csproj restores as
    // well, not only for packages.config.
    public void checkEnvironment() {
        if ((preferredCommand == null) || ("dotnet".equals(preferredCommand)) ) {
            logger.warn("Preferred environment is Dotnet, for resolving packages.config Preferred environment should be Nuget,please note, dotnet is the default preferred environment. \nTrying to resolve with Nuget..");
            preferredCommand = "nuget";
        }

    }

    // Success needs the command to report success and to return output lines. Empty output counts
    // as success. Otherwise at least one trimmed line must carry a known restore-success marker.
    // Warnings are extracted before the check, so a failed-looking restore can still add
    // NETSDK1080 ids.
    private boolean runPreStepCommand(String directory, String[] commandParams) {
        logger.debug("NugetDependencyResolver - runPreStepCommand - START");
        boolean restoreStatus = false;
        Command cmd = new Command(directory, commandParams);
        boolean cmdSucceeded = cmd.execute();
        List<String> lines = cmd.getOutputLines();
        if (cmdSucceeded && lines != null) {
            extractWarnings(lines);
            if (lines.isEmpty()) {
                restoreStatus = true;
            } else {
                restoreStatus = lines.stream()
                        .anyMatch(line ->
                                line.trim().startsWith("Installing ") ||
                                        line.trim().startsWith("Adding ") ||
                                        line.trim().endsWith("installed.") ||
                                        line.trim().startsWith("Restore completed") ||
                                        line.trim().startsWith("Restored") ||
                                        line.trim().startsWith("All projects are up-to-date for restore.") ||
                                        line.trim().startsWith("Nothing to do") ||
                                        line.trim().startsWith("Installed:") ||
                                        line.trim().startsWith("All packages listed in packages.config are already installed."));
            }
        }
        logger.debug("NugetDependencyResolver - runPreStepCommand - END - result: {}", restoreStatus);
        return restoreStatus;
    }

    // Each line containing NETSDK1080 contributes one id: the text after "A PackageReference to",
    // trimmed, cut at the first space and lower-cased. "... A PackageReference to Foo.Bar is not
    // necessary" records "foo.bar".
    private void extractWarnings(List<String> lines) {
        for (String line : lines) {
            if (line.contains(NETSDK_1080_WARN)) {
                String frameworkReference = line.substring
                        (line.indexOf(NETSDK_1080_WARN_STR) + NETSDK_1080_WARN_STR.length()).trim().split(" ")[0];
                warningReference.put(frameworkReference.toLowerCase(), Boolean.TRUE);
            }
        }
    }

    // Returns null when no assets file is known, which keeps PackageReference resolution on in
    // resolveCsproj. With runPreStep a plain restore runs here too, so a csproj is restored here
    // as well as in resolveCsproj.
    private List<DependencyInfo> resolveAssetsJson(Csproj csproj, String csprojPath) {
        logger.debug("NugetDependencyResolver - resolveAssetsJson - START - {}", csprojPath);
        String assetsPath = extractAssetsJsonFilePath(csprojPath);
        if (StringUtils.isEmpty(assetsPath)) {
            logger.debug("NugetDependencyResolver - resolveAssetsJson - END - assets file not found");
            return null;
        }
        if (runPreStep) {
            boolean restoreCommandPassed = runRestoreWithoutPackagesDirectory(csprojPath);
            if (!restoreCommandPassed) {
                logger.warn("NugetDependencyResolver - resolveAssetsJson - Could not run restore command. {}", NUGET_DOTNET_NOT_AVAILABLE);
                failErrorLevelHandler.handleFailErrorLevel(PRE_STEP_ERROR_MSG, logger, "preStep", isImpactAnalysisEnabled);
            }
        }
        List<DependencyInfo> allDependencies = new LinkedList<>();
        // The collector receives the platform and version string derived from appPath. It stays
        // empty unless the end-user-analysis pre-check has run.
        List<DependencyInfo> dependencies = assetsCollector.collectDependencies(csproj, assetsPath, csprojPath, dotNetVersionAndPlatform);
        if (dependencies != null) {
            allDependencies.addAll(dependencies);
        }
        logger.debug("NugetDependencyResolver - resolveAssetsJson - END - result tree size: {}", DependencyInfoUtils.countTreeSize(allDependencies));
        return allDependencies;
    }

    private List<DependencyInfo> resolvePackagesConfig(Csproj csproj, String bomFile, List<DependencyInfo> csProjDeps) {
        logger.debug("NugetDependencyResolver - resolvePackagesConfig - START - {}", bomFile);
        // A standalone packages.config is skipped when resolveCsproj is on and a .csproj shares
        // its folder, because that csproj's resolution already reads the same config.
        if (csproj == null && shouldSkipPackagesConfigParsing(bomFile)) {
            logger.debug("NugetDependencyResolver - resolvePackagesConfig - END - skipped to prevent duplicate scans {}", PACKAGES_CONFIG);
            return null;
        }
        String configPath;
        if (csproj != null) {
            // if was resolved by csproj file only need to extract the config path
            configPath = extractPackagesConfigPath(bomFile);
            if (configPath == null) {
                logger.debug("NugetDependencyResolver - resolvePackagesConfig - END - {} file not found", PACKAGES_CONFIG);
                return null;
            }
        } else {
            configPath = bomFile;
        }
        // The version probe runs even when runPreStep is off. Its answer only changes the restore
        // command.
        if (!isNugetVersionChecked) {
            isNugetVersionAboveOrEqual4_9 = isNugetVersionAboveOrEqual4_9();
            isNugetVersionChecked = true;
        }
        if (runPreStep) {
            // In csproj mode bomFile is the project file, so nuget is asked to restore the
            // .csproj, not the packages.config.
            boolean restoreCommandPassed = runPackagesRestore(bomFile,true, isNugetVersionAboveOrEqual4_9);
            if (!restoreCommandPassed) {
                logger.warn("NugetDependencyResolver - resolvePackagesConfig - Could not run restore command. {}", NUGET_DOTNET_NOT_AVAILABLE);
                failErrorLevelHandler.handleFailErrorLevel(PRE_STEP_ERROR_MSG, logger, "preStep", isImpactAnalysisEnabled);
            }
        }
        PackagesLockJson packagesLockJson = null;
        // The lock file is looked up beside the config path. A missing, unparsable or empty lock
        // file is only logged, and the collector is still called with whatever was parsed,
        // possibly null.
        String packagesLockJsonFile = extractPackagesLockJsonPath(configPath);
        if(packagesLockJsonFile!=null) {
            packagesLockJson = nugetParser.parsePackagesLockJson(packagesLockJsonFile);
        }
        if(packagesLockJsonFile==null ) {
            logger.warn("NugetDependencyResolver - resolvePackagesConfig - failed to find {} file in {}",PACKAGES_LOCK_JSON, Paths.get(configPath).getParent());
        } else if(packagesLockJson==null) {
            logger.warn("NugetDependencyResolver - resolvePackagesConfig - failed to parse {}",packagesLockJsonFile);
        } else if(packagesLockJson.getDependencies() == null || packagesLockJson.getDependencies().isEmpty()) {
            logger.warn("NugetDependencyResolver - resolvePackagesConfig - no dependencies found in {}", packagesLockJsonFile);
        }

        List<DependencyInfo> dependencies = packagesCollector.collectPackagesConfig(csProjDeps, configPath, bomFile, packagesDirectory, packagesLockJson);
        if (dependencies == null) {
            logger.debug("NugetDependencyResolver - resolvePackagesConfig - no dependencies found");
        } else {
            logger.debug("NugetDependencyResolver - resolvePackagesConfig - result tree size: {}", DependencyInfoUtils.countTreeSize(dependencies));
        }
        logger.debug("NugetDependencyResolver - resolvePackagesConfig - END");
        return dependencies;
    }

    // obj/project.assets.json beside the csproj is checked first. Otherwise the nearest unscanned
    // Directory.Build.Props upward contributes mappings, and the csproj path string is looked up
    // exactly as given. A path written differently from the assets file's projectPath finds no
    // entry. Returns "" when nothing is found.
    private String extractAssetsJsonFilePath(String csprojFilePath) {
        logger.debug("NugetDependencyResolver - extractAssetsJsonFilePath - START - {}", csprojFilePath);
        String assetsFilePath = "";
        String parentPath = Paths.get(csprojFilePath).getParent().toString();
        File assetsFile = new File(Paths.get(parentPath, "obj", ASSETS_JSON).toUri());
        if (assetsFile.isFile()) {
            // the assets.json file exists (marker of a built project)
            assetsFilePath = assetsFile.getAbsolutePath();
        } else {
            File folder = new File(parentPath);
            String propsPath = findDirectoryBuildPropsPath(folder, scannedForDirectoryBuildProps);
            if (propsPath != null) {
                csProjToAssets.putAll(extractCsProjToAssets(propsPath));
            }
            if (csProjToAssets.containsKey(csprojFilePath)) {
                assetsFilePath = csProjToAssets.get(csprojFilePath);
            }
        }
        logger.debug("NugetDependencyResolver - extractAssetsJsonFilePath - END - result: {}", assetsFilePath);
        return assetsFilePath;
    }

    // Walks from folder toward the root and returns the first Directory.Build.Props found. A
    // folder already in the shared set returns null at once, which also stops the upward walk. For
    // example, after /r/a/b has been searched, a later call from /r/a/c stops at /r/a, and that
    // csproj relies on mappings added earlier.
    private String findDirectoryBuildPropsPath(File folder, Set<String> scannedForDirectoryBuildProps) {
        String result = null;
        if (folder != null && folder.exists() && folder.isDirectory()) {
            if (scannedForDirectoryBuildProps.contains(folder.toString())) {
                return null;
            }
            scannedForDirectoryBuildProps.add(folder.toString());
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && file.getName().equalsIgnoreCase(DIRECTORY_BUILD_PROPS)) {
                        result = file.getAbsolutePath();
                        break;
                    }
                }
            }
            if (result == null) {
                File parentFolder = folder.getParentFile();
                result = findDirectoryBuildPropsPath(parentFolder, scannedForDirectoryBuildProps);
            }
        }
        return result;
    }

    private String extractPackagesConfigPath(String csprojPath) {
        String bomParent = Paths.get(csprojPath).getParent().toAbsolutePath().toString();
        File pkgConfig = new File(Paths.get(bomParent, PACKAGES_CONFIG).toUri());
        if (pkgConfig.isFile()) {
            return pkgConfig.getAbsolutePath();
        }
        return null;
    }

    // Tests existence of any entry named packages.lock.json beside the bom, while
    // extractPackagesLockJsonPath requires a regular file.
    private boolean isPackagesLockExist(String bomFile){
        Path path = Paths.get(String.valueOf(Paths.get(bomFile).getParent()),
                PACKAGES_LOCK_JSON);
        return path.toFile().exists();
    }

    private String extractPackagesLockJsonPath(String packagesConfig) {
        String bomParent = Paths.get(packagesConfig).getParent().toAbsolutePath().toString();
        File pkgConfig = new File(Paths.get(bomParent, PACKAGES_LOCK_JSON).toUri());
        if (pkgConfig.isFile()) {
            return pkgConfig.getAbsolutePath();
        }
        return null;
    }

    // Any file ending in .csproj in the same folder triggers the skip. The check does not confirm
    // that the csproj is itself among the scanned bom files.
    private boolean shouldSkipPackagesConfigParsing(String configPath) {
        // for csproj scan, found packages config files should be skipped
        // since the entire csproj resolution should be enough for starting resolution
        if (!resolveCsproj) {
            return false;
        }
        File parentDir = new File(Paths.get(configPath).getParent().toUri());
        if (parentDir.exists()) {
            File[] files = parentDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith(CSPROJ)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // The packages command differs by tool: nuget uses "-list", dotnet goes through "dotnet nuget"
    // with "--list".
    private void setPreferredCommand(String preferredEnvironment) {
        if ("nuget".equalsIgnoreCase(preferredEnvironment)) {
            preferredCommand = "nuget";
            packagesCommand = new String[]{"nuget", "locals", "global-packages", "-list"};
        } else { // default to dotnet
            preferredCommand = "dotnet";
            packagesCommand = new String[]{"dotnet", "nuget", "locals", "global-packages", "--list"};
        }
    }

    @Override
    public Set<String> getEuaExtensions() {
        return new HashSet<>(Arrays.asList(".dll", ".exe"));
    }

    // The runtime and SDK checks only log when no suitable version is found. The returned failure
    // depends solely on isAppPathsValid, which also sets dotNetVersionAndPlatform as a side
    // effect.
    @Override
    public boolean checkEuaPreConditionFailures() {
        boolean isSdkVersionExist = false;
        boolean isFrameworkExist=false;
        boolean isConditionFailure = false;
        logger.info("The operating system is: {}", System.getProperty(OS_NAME));
        boolean isCoreVersionExist = isVersionExist(LIST_RUNTIME, DOTNET_CORE_VERSION, MICROSOFT_NET_CORE);
        isFrameworkExist=isVersionExist(LIST_RUNTIME, DOTNET_FRAMEWORK_VERSIONS, MICROSOFT_NET_FRAMEWORK);
        isSdkVersionExist = isVersionExist(LIST_SDKS, DOTNET_SDK_VERSIONS, "");
        if ((!isCoreVersionExist || !isFrameworkExist) && !isSdkVersionExist) {
            logger.info("EUA pre-condition: the following versions or higher for dotnet core: {} " +
                    "framework: {} sdk: {} weren't found", DOTNET_CORE_VERSION, DOTNET_FRAMEWORK_VERSIONS, DOTNET_SDK_VERSIONS);
        }
        if (!isAppPathsValid()) {
            isConditionFailure = true;
        }
        return isConditionFailure;
    }

    // The version and platform are derived before validation, so they are set even when the path
    // is then rejected. The path must end with .dll or .exe, matched case-sensitively, and must
    // exist.
    private boolean isAppPathsValid() {
        extractDotNetVersion(appPath);

        boolean endsWithExt = false;
        for (String ext : getEuaExtensions()) {
            if (appPath.endsWith(ext)) {
                endsWithExt = true;
                break;
            }
        }
        if (!endsWithExt) {
            return false;
        }
        if (!validateFile(appPath)) {
            return false;
        }
        return true;
    }

    // Both regexes take their first match in the whole path. "C:\bin\net6.0\App.dll" gives
    // "net:6.0". A missing part is reported to the fail-error-level handler and left empty, giving
    // for example ":6.0".
    private void extractDotNetVersion(String appPath){
        String dotNetVersion = "";
        String dotNetPlatform = "";

        Pattern versionPattern = Pattern.compile(VERSION_REGEX);
        Pattern platformPattern = Pattern.compile(NET_REGEX);
        Matcher matcher = versionPattern.matcher(appPath);
        if(matcher.find()){
            dotNetVersion = appPath.substring(matcher.start(), matcher.end());
        } else{
            failErrorLevelHandler.handleFailErrorLevel("No version detected for appPath project.", logger, "PRESTEP");
        }

       matcher = platformPattern.matcher(appPath);
        if(matcher.find()){
            dotNetPlatform = appPath.substring(matcher.start(), matcher.end());
        } else{
            failErrorLevelHandler.handleFailErrorLevel("No Platform detected for appPath project.", logger, "PRESTEP");
        }

        dotNetVersionAndPlatform = dotNetPlatform + ":" + dotNetVersion;
    }

    private boolean validateFile(String appPath){
        return new File(appPath).exists();
    }

    // Runs dotnet with --list-runtimes or --list-sdks and keeps only lines containing the
    // environment text when one is given. "Microsoft.NETCore" matches "Microsoft.NETCore.App 3.1.0
    // [path]", which contributes "3.1.0". No matching lines gives false.
    private boolean  isVersionExist(String desiredCommand, List<String> desiredVersions, String environment){
        List<String> versions = new ArrayList<>();
        boolean isVersionValid = false;
        String dot;
        if (OsUtils.isWindows()){
            dot = ".";
        } else {
            dot = File.separator + ".";
        }
        Command cmd = new Command(dot, "dotnet", desiredCommand);
        cmd.execute();
        List<String> lines = cmd.getOutputLines();

        if(!environment.equals("")){
            lines = lines.stream()
                    .filter(line -> line.contains(environment))
                    .collect(Collectors.toList());
        }
        for (String line : lines) {
            if(desiredCommand.equals(LIST_RUNTIME)){
                versions.add(line.split(" ")[RUNTIME_VERSION_INDEX]);
            } else {
                versions.add(line.split(" ")[SDK_VERSION_INDEX]);
            }
        }
        if (versions.size()>0) {
            isVersionValid =  versionLogicValidation(versions, desiredVersions);
        }
        return isVersionValid;
    }

    // True as soon as any installed version compares equal to or above any desired version.
    // ["1.1.0","3.1.0"] against ["2.0.0"] is true through 3.1.0, and an empty list is false.
    public static boolean versionLogicValidation(List<String> versions, List<String> desiredVersions){
        for (String version : versions) {
            for (String desiredVersion : desiredVersions) {
                int compareResult = DependencyInfoUtils.versionCompare(version, desiredVersion);
                if (compareResult == 0 || compareResult == 1) {
                    return true;
                }
            }
        }
        return false;
    }
    // Every project.assets.json under the props file's output paths is parsed, and its restore
    // projectPath becomes the key. Props in /repo with
    // "$(MSBuildThisFileDirectory)obj\$(MSBuildProjectName)\" scans /repo/obj and maps each
    // project to its assets file. Any exception ends the loop, and the mappings gathered so far
    // are returned.
    public Map<String,String> extractCsProjToAssets(String directoryBuildPropsPath){
        logger.debug("extractCsProjToAssets - START - directoryBuildPropsPath");
        Map<String,String> result = new HashMap<>();
        try {
            DirectoryBuildProps dirBuildProps = nugetParser.parseDirBuildProps(directoryBuildPropsPath);
            List<String> pathsToAssetsJson = extractBaseIntermediatePaths(dirBuildProps);
            Path projectDir = Paths.get(directoryBuildPropsPath).getParent();
            Set<String> dirsToScan = findDirectoriesToScanForAssets(pathsToAssetsJson, projectDir);
            Set<String> assetsFiles = findAllAssetsFiles(dirsToScan);
            for (String assetsPath : assetsFiles) {
                ProjectAssets projectAssets = nugetParser.parseAssetsJson(assetsPath);
                String projectPath = projectAssets.getProject().getRestore().getProjectPath();
                result.put(Paths.get(projectPath).toString(), assetsPath);
            }
        } catch (Exception e) {
            logger.debug("extractCsProjToAssets ", e);
        }
        logger.debug("extractCsProjToAssets - end, result size:{}",result.size());
        return result;
    }

    private Set<String> findAllAssetsFiles(Set<String> dirsToScan) {
        logger.debug("findAllAssetsFiles - Start");
        Set<String> result = new HashSet<>();
        FilesScanner fs = new FilesScanner();
        String[] includes = {"**/" + ASSETS_JSON};
        for (String dir : dirsToScan) {
            logger.debug("findAllAssetsFiles - dir: {}", dir);
            if (dir != null && new File(dir).exists()) {
                String[] projectAssetsJsonFiles = fs.getDirectoryContent(dir, includes, new String[] {  }, !OsUtils.isWindows(), false, false);
                // The scanner returns paths relative to dir, so each is joined back onto dir to
                // give the absolute path stored in the map.
                Set<String> allAssetsFullPaths = Arrays.stream(projectAssetsJsonFiles)
                        .map(relativePath -> Paths.get(dir, relativePath).toString())
                        .collect(Collectors.toSet());

                result.addAll(allAssetsFullPaths);
            } else {
                logger.debug("findAllAssetsFiles - dir not found: {}", dir);
            }
        }
        logger.debug("findAllAssetsFiles - End - result size:{}",result.size());
        return result;
    }

    // The path is cut at the first remaining "$", so the scan starts at the deepest folder without
    // macros. With C:\repo, "$(MSBuildThisFileDirectory)obj\$(MSBuildProjectName)\" becomes
    // C:\repo\obj, and "build\obj\" without the macro becomes C:\repo\build\obj. Duplicates
    // collapse in the set.
    private Set<String> findDirectoriesToScanForAssets(List<String> initialPathToAssetsJson, Path projectDir){
        logger.debug("findDirectoriesToScanForAssets - Start");
        Set<String> dirsToScan = new HashSet<>();
        for(String initialPath: initialPathToAssetsJson){
            String replaced;
            if(initialPath.contains("$(MSBuildThisFileDirectory)")){
                replaced = initialPath.replace("$(MSBuildThisFileDirectory)", projectDir.toString() + OsUtils.SYS_FILE_SEPARATOR);
            } else {
                replaced = projectDir.toString() + OsUtils.SYS_FILE_SEPARATOR + initialPath;
            }
            if(replaced.contains("$") ){
                replaced = replaced.substring(0, replaced.indexOf("$"));
            }
            Path pathToAssetsJsons = Paths.get(replaced).toAbsolutePath();
            dirsToScan.add(pathToAssetsJsons.normalize().toString());
        }
        logger.debug("findDirectoriesToScanForAssets - End - result size:{}",dirsToScan.size());
        return dirsToScan;
    }

    // Takes the value from every PropertyGroup defining BaseIntermediateOutputPath, so several
    // groups give several paths. A null props object gives an empty list.
    private List<String> extractBaseIntermediatePaths(DirectoryBuildProps directoryBuildProps){
        logger.debug("extractBaseIntermediatePaths - Start");
        List<String> baseIntermediateOutputPath = new LinkedList<>();
        if(directoryBuildProps != null){
            List<PropertyGroup> propertyGroups = directoryBuildProps.getPropertyGroups();
            baseIntermediateOutputPath = propertyGroups.stream()
                    .map(PropertyGroup::getProperties)
                    .filter(property -> property.containsKey(BASE_INTERMEDIATE_OUTPUT_PATH))
                    .map(mapEntry -> mapEntry.get(BASE_INTERMEDIATE_OUTPUT_PATH))
                     .collect(Collectors.toList());
        }
        logger.debug("extractBaseIntermediatePaths - Start - result size:{}",baseIntermediateOutputPath.size());
        return baseIntermediateOutputPath;
    }


    @Override
    public ViaLanguage euaLanguage() {
        return ViaLanguage.NUGET;
    }

    // Returns "nuget" after checkEnvironment has switched it, even if dotnet was configured.
    public String getPreferredCommand() {
        return preferredCommand;
    }
}
