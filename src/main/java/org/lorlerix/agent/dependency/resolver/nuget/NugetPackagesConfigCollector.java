/*
 * Builds the dependency list for a project that uses packages.config, merging three sources.
 * collectPackagesConfig parses the config, then takes dependencies either from packages.lock.json
 * when one is given, or else from the config entries not already present in the csproj results. It
 * merges lock, csproj and config entries in that priority, de-duplicating case-insensitively by
 * artifact id. Config entries get their SHA-1 by finding a matching .nupkg under the packages
 * directory. With impact analysis on, each lock entry is also mapped to a DLL under that directory
 * by walking framework fallbacks and comparing folder versions with the lock file's target
 * framework version.
 */
package org.lorlerix.agent.dependency.resolver.nuget;

import java.io.File;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Arrays;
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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.DependencyCalculator;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.nuget.model.pkgconfig.PackageData;
import org.lorlerix.agent.dependency.resolver.nuget.model.pkgconfig.PackagesConfig;
import org.lorlerix.agent.dependency.resolver.nuget.model.pkgconfig.PackagesLockJson;
import org.lorlerix.agent.dependency.resolver.nuget.model.pkgconfig.PackagesLockJsonDependency;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Build return dependency tree from a parsed package.config
 */
public class NugetPackagesConfigCollector {

    /* --- Static members --- */
    private final static Logger logger = LoggerFactory.getLogger(NugetPackagesConfigCollector.class);
    /**
     * Prefixes of NuGet lib folder names used in the framework fallback order; NO_FRAMEWORK is the
     * last fallback and is contained in every folder name.
     */
    private static final String NETCOREAPP = "netcoreapp";
    private static final String NET_FRAMEWORK = "net";
    private static final String NETSTANDARD = "netstandard";
    private static final String NO_FRAMEWORK = "";
    private static final String MAX_VERSION = "999";

    /* --- Members --- */
    private NugetParser nugetParser;
    private HashCalculator hashCalculator;
    private boolean enableImpactAnalysis;
    /**
     * Static, so every constructor call rebuilds the one map shared by all instances; it turns the
     * framework name from a lock-file key into a folder prefix.
     */
    private static Map<String, String> frameworkMap;
    /**
     * Appended to a framework prefix so that a net prefix needs a digit right after it, which
     * netstandard2.0 and netcoreapp3.1 folder names do not give.
     */
    private static String REGEX_NUMBER = "[0-9]";
    FilesScanner fs = new FilesScanner();
    /**
     * Filled by MessageFormat with the artifact id, e.g. regex:.*.*Demo.Lib.*.*, to list every
     * file whose path contains the id; dots in the id match any character.
     */
    protected static final String NUGET_LIBS_PATTERN = "regex:.*.*{0}.*.*";
    /**
     * Filled with the artifact id and a framework pattern, e.g. .*Demo.Lib.*net[0-9].*.dll, and
     * matched case-insensitively against a whole path.
     */
    protected static final String NUGET_DLL_PATTERN = ".*{0}.*{1}.*.dll";

    /* --- Constructor --- */

    public NugetPackagesConfigCollector(boolean enableImpactAnalysis) {
        this.nugetParser = new NugetParser();
        this.hashCalculator = new HashCalculator();
        this.enableImpactAnalysis = enableImpactAnalysis;
        initFrameworkMap();
    }

    /* --- Public methods --- */

    public List<DependencyInfo> collectPackagesConfig(List<DependencyInfo> csprojDependencies, String packagesConfigPath, String bomFile, String packagesDirectory,
                                                      PackagesLockJson packagesLockJson) {
        logger.debug("NugetPackagesConfigCollector - collectPackagesConfig - START - bom:{} config:{}", bomFile, packagesConfigPath);

        // The config must parse and list at least one package even when a lock file is passed,
        // because either failure returns null before the lock file is read.
        PackagesConfig packagesConfig = nugetParser.parsePackagesConfig(packagesConfigPath);
        if (packagesConfig == null) {
            logger.warn("NugetPackagesConfigCollector - collectPackagesConfig - END - skipping {}, error parsing file: {}", bomFile, packagesConfigPath);
            return null;
        }

        if (packagesConfig.getPackageList() == null || packagesConfig.getPackageList().isEmpty()) {
            logger.warn("NugetPackagesConfigCollector - collectPackagesConfig - END - skipping {}, no dependencies found parsing file: {}", bomFile, packagesConfigPath);
            return null;
        }

        // get all nuget packages in the cache
        List<String> nupkgFilesList = null;
        // Without a packages directory the list stays null, so buildDependencyInfo returns entries
        // with no SHA-1 and the config loop discards them.
        if (StringUtils.isNotBlank(packagesDirectory)) {
            String[] nupkgFiles = fs.getDirectoryContentWithAbsolutePath(packagesDirectory, new String[]{"**/*.nupkg"}, new String[]{}, !OsUtils.isWindows(), false);
            nupkgFilesList = Arrays.asList(nupkgFiles);
        }

        // convert packages to dependency info
        List<DependencyInfo> resolvedPkg = new LinkedList<>();
        List<DependencyInfo> resolvedPkgLock = new LinkedList<>();
        List<DependencyInfo> resolvedDependencies = new LinkedList<>();
        //holds the artifactIds of all resolved dependencies for easy lookup
        Set<String> resolvedDependenciesSet = new HashSet<>();

        //for easy lookup, transform csproj list to a map
        Map<String, DependencyInfo> csprojMap = new HashMap<>();
        // Keys are lower-cased artifact ids; a later csproj entry with the same id replaces an
        // earlier one in the map.
        if (csprojDependencies != null && !csprojDependencies.isEmpty()) {
            csprojDependencies.forEach(dInfo -> {
                csprojMap.put(dInfo.getArtifactId().toLowerCase(), dInfo);
            });
        }
        //prioritize dependencies from packages.lock.json first then from Packages.config
        if (packagesLockJson != null) {
            // Lock entries are taken without a SHA-1 check, and in this branch the config is not
            // read for dependencies at all.
            List<DependencyInfo> packagesLockJsonDependencies = collectPackagesLockJsonDependencies(packagesLockJson, bomFile, packagesDirectory);
            resolvedPkgLock.addAll(packagesLockJsonDependencies);
        } else {
            for (PackageData pkg : packagesConfig.getPackageList()) {
                String key = pkg.getId();
                // Config packages already resolved from the csproj are skipped, compared
                // case-insensitively, e.g. Demo.Lib in the config against demo.lib from the
                // csproj.
                if (!csprojMap.containsKey(key.toLowerCase())) {
                    DependencyInfo created = buildDependencyInfo(pkg, bomFile, nupkgFilesList);
                    if (created != null && StringUtils.isNotBlank(created.getSha1())) {
                        resolvedPkg.add(created);
                    }
                }
            }
        }
        //add dependency list from packages.lock.json to resolvedDependencies & resolvedDependenciesSet
        resolvedPkgLock.forEach(di -> {
            // Every lock entry is kept, including the same id listed under several framework keys;
            // only the later sources are de-duplicated against them.
            resolvedDependencies.add(di);
            resolvedDependenciesSet.add(di.getArtifactId().toLowerCase());
        });
        //add dependency list from csproj to resolvedDependencies & resolvedDependenciesSet
        if (csprojDependencies != null) {
            csprojDependencies.forEach(di -> {
                String artifact = di.getArtifactId().toLowerCase();
                // A csproj entry is kept only if no earlier entry has the same lower-cased id,
                // e.g. lock Demo.Lib 2.0.0 wins over csproj demo.lib 1.5.0.
                if (!resolvedDependenciesSet.contains(artifact)) {
                    resolvedDependencies.add(di);
                    resolvedDependenciesSet.add(artifact);
                }
            });
        }
        //add dependency list from Packages.config to resolvedDependencies & resolvedDependenciesSet
        //in this order its priority will be lower than packages.lock.json or .csproj
        resolvedPkg.forEach(di -> {
            String artifact = di.getArtifactId().toLowerCase();
            // Config entries come last; they were already filtered against the csproj, so this
            // check mainly drops repeated ids within the config itself.
            if (!resolvedDependenciesSet.contains(artifact)) {
                resolvedDependencies.add(di);
                resolvedDependenciesSet.add(artifact);
            }
        });
        logger.debug("NugetPackagesConfigCollector - collectPackagesConfig - END - result size: {}",
                DependencyInfoUtils.countTreeSize(resolvedDependencies));

        return resolvedDependencies;
    }

    private void initFrameworkMap() {
        // Keys are the framework names that come before the comma in lock-file keys; a name not
        // listed maps to null, and Any maps to the marker that selects every fallback.
        frameworkMap = new HashMap<>();
        frameworkMap.put(".NETStandard", NETSTANDARD);
        frameworkMap.put(".NETCoreApp", NETCOREAPP);
        frameworkMap.put(".NETFramework", NET_FRAMEWORK);
        frameworkMap.put("WindowsStore", "netcore");
        frameworkMap.put(".NETMicro Framework", "netmf");
        frameworkMap.put("Silverlight", "sl");
        frameworkMap.put("WindowsPhone", "wp");
        frameworkMap.put("UniversalWindowsPlatform", "uap");
        frameworkMap.put("Any", "Any");
    }

    private List<DependencyInfo> collectPackagesLockJsonDependencies(PackagesLockJson packagesLockJson, String bomFile, String packagesDirectory) {
        // Lock keys look like .NETFramework,Version=v4.8.1: part 0 is looked up in frameworkMap,
        // and part 1 must contain Version=v, otherwise that whole framework block is skipped.
        String packagesLockJsonVersionStr = "Version=v";
        int frameworkPosition = 0;
        int frameworkVersionPosition = 1;

        List<DependencyInfo> packagesLockJsonDependencies = new LinkedList<>();

        Map<String, Map<String, PackagesLockJsonDependency>> dependencies = packagesLockJson.getDependencies();
        for (Map.Entry<String, Map<String, PackagesLockJsonDependency>> entry : dependencies.entrySet()) {
            // dependency framework and version of the form: ".NETFramework,Version=v4.8.1"
            String[] frameworkAndVersion = entry.getKey().split(",");
            // A key without a comma cannot give a framework version, so none of its packages are
            // collected.
            if (frameworkAndVersion.length < 2) {
                logger.warn("collectPackagesLockJsonDependencies - PackagesLockJson invalid framework key resolving: {}", bomFile);
                continue;
            }
            // dependency framework
            String framework = frameworkMap.get(frameworkAndVersion[frameworkPosition]);
            // dependency framework version of the form: "Version=v4.8.1"
            String fVersion = frameworkAndVersion[frameworkVersionPosition];
            // we need the numeric part only: "4.8.1"
            if (fVersion.contains(packagesLockJsonVersionStr)){
                int idx = fVersion.indexOf(packagesLockJsonVersionStr);
                // Dots are removed so versions compare as digit strings, e.g. v4.8.1 gives 481 and
                // v6.0 gives 60.
                String frameworkVersion = fVersion.substring(idx + packagesLockJsonVersionStr.length()).replace(".", "");

                Map<String, PackagesLockJsonDependency> packages = entry.getValue();
                for (Map.Entry<String, PackagesLockJsonDependency> pkg : packages.entrySet()) {
                    String artifactId = pkg.getKey();
                    String version = pkg.getValue().getVersion();
                    // Lock entries are built from name and version alone; impact-analysis paths
                    // are then attached by setModulesToPath.
                    DependencyInfo depInfo = NugetUtils.buildNugetDependencyInfo(artifactId, version, bomFile);

                    setModulesToPath(packagesDirectory, framework, frameworkVersion, depInfo);
                    packagesLockJsonDependencies.add(depInfo);
                }
            }
        }

        return packagesLockJsonDependencies;
    }

    /**
     * For each framework in fallback order, sorts the matching DLL paths and walks them from the
     * last, accepting the first whose folder version lines up with the lock file's framework
     * version. The accepted path is stored under the key artifactId/version; if no path is
     * accepted, the dependency is marked empty.
     */
    private void setModulesToPath(String packagesDirectory, String framework, String frameworkVersion, DependencyInfo depInfo) {
        if (!enableImpactAnalysis) {
            return;
        }

        // List containing all the available dot-net frameworks to be resolved e.g: net, netcoreapp, netstandard
        String[] dotnetFrameworks = getTargetFrameworksFallbackOrder(framework);

        // get all dlls that belong to this package
        List<String> packageFiles = getAllNugetPackageFiles(depInfo, packagesDirectory);
        // When no file under the packages directory contains the artifact id, the method returns
        // without setting analysis inputs or the empty mark.
        if (CollectionUtils.isEmpty(packageFiles)) {
            return;
        }

        for (String dotnetFrameWork : dotnetFrameworks) {
            List<String> packageDllFiles = filterPackageDllFilesByFramework(depInfo, packagesDirectory, dotnetFrameWork, packageFiles);
            if (packageDllFiles.size() != 0) {
                // Sorted as strings and scanned from the end, so the lexically highest path is
                // tried first, e.g. lib/net48/A.dll before lib/net45/A.dll.
                Collections.sort(packageDllFiles);

                // continue to search the package files for the one that has
                // the same framework version as the packages.lock.json is
                for (int i = packageDllFiles.size() - 1; i >= 0; i--) {
                    //extract the framework info from the folder name
                    String fileName = Paths.get(packageDllFiles.get(i)).getParent().getFileName().toString();
                    // For NO_FRAMEWORK the empty string is contained in every folder name, and the
                    // whole folder name with dots removed becomes the version.
                    if (fileName.contains(dotnetFrameWork)) {
                        // E.g. folder net45 with framework net gives 45, and netstandard2.0 with
                        // netstandard gives 20.
                        String version = fileName.substring(fileName.indexOf(dotnetFrameWork) + dotnetFrameWork.length()).replace(".", "");

                        // The versions may be of different length but are still valid, empty values prevent comparing
                        String currFrameworkVersion = frameworkVersion;
                        try {
                            // The shorter of the two is right-padded with zeros, e.g. folder 45
                            // against lock 481 becomes 450 against 481.
                            if (version.length() > frameworkVersion.length()) {
                                currFrameworkVersion = alignVersions(version, currFrameworkVersion);
                            } else {
                                version = alignVersions(currFrameworkVersion, version);
                            }

                            // if there are multiple folders that apply for this dotnetFramework we'll pick the last one
                            int versionCompareResult = 0;
                            // For the empty framework there is no version to compare
                            if (!dotnetFrameWork.isEmpty()) {
                                versionCompareResult = DependencyInfoUtils.versionCompare(version, currFrameworkVersion);
                            }
                            // A result of 0 or 2 from versionCompare accepts the file; for
                            // NO_FRAMEWORK the comparison is skipped, so the lexically last
                            // matching DLL is taken.
                            if (versionCompareResult == 2 || versionCompareResult == 0) {
                                Map<String, String> modulesToPath = new HashMap<>();
                                // The key is artifact id, separator and version, e.g.
                                // Demo.Lib/2.0.0 where the separator is a forward slash, mapped to
                                // the chosen DLL path.
                                String module = depInfo.getArtifactId() + File.separator + depInfo.getVersion();
                                modulesToPath.put(module, packageDllFiles.get(i));

                                depInfo.initAnalysisInputs();
                                depInfo.getAnalysisInputs().setModulesToPaths(modulesToPath);

                                //print out paths
                                DependencyInfoUtils.printModulesToPaths(depInfo);
                                // Stops at the first accepted file, so later frameworks in the
                                // fallback order are not checked.
                                return;
                            }
                        } catch (NumberFormatException e) {
                            // A version the comparison cannot parse only skips this file; the scan
                            // moves on to the next lower path.
                            logger.debug("NugetPackagesConfigCollector - setModulesToPath - NumberFormatException- Found invalid version for {}, continue", Paths.get(packageDllFiles.get(i)));
                        }
                    } else {
                        logger.debug("NugetPackagesConfigCollector - setModulesToPath - Found invalid version for {}, continue", Paths.get(packageDllFiles.get(i)));
                    }
                }
            }
        }

        // if there is no path, mark the dependency as empty
        if (depInfo.getAnalysisInputs() == null) {
            // Marks the dependency empty only if its analysis inputs are still unset at this
            // point.
            depInfo.initAnalysisInputs();
            depInfo.getAnalysisInputs().setEmptyDependency(true);
        }
    }

    /**
     * E.g. netcoreapp gives netcoreapp, netstandard, then no framework; a netstandard package
     * checks netstandard twice, and a framework missing from the map goes straight to the
     * fallbacks.
     */
    private String[] getTargetFrameworksFallbackOrder(String framework) {
        String[] dotnetFrameworks;
        // if the framework is 'Any' then all the frameworks need to be checked
        // else, start with the dependency framework, then 'netstandard' and if we still found nothing, check no framework
        if (framework != null && framework.equals("Any")) {
            dotnetFrameworks = new String[]{NET_FRAMEWORK, NETCOREAPP, NETSTANDARD, NO_FRAMEWORK};
        } else if (framework == null) {
            // unknown framework: only the fallbacks can be checked
            dotnetFrameworks = new String[]{NETSTANDARD, NO_FRAMEWORK};
        } else {
            dotnetFrameworks = new String[]{framework, NETSTANDARD, NO_FRAMEWORK};
        }
        return dotnetFrameworks;
    }

    private List<String> getAllNugetPackageFiles(DependencyInfo depInfo, String packagesDirectory) {
        // Lists every file under the packages directory whose path matches the id pattern, not
        // only DLLs; DLL filtering happens later, per framework.
        String includes = MessageFormat.format(NUGET_LIBS_PATTERN, depInfo.getArtifactId());
        String[] directories = fs.getDirectoryContentWithAbsolutePath(packagesDirectory,
                new String[]{includes}, new String[]{}, !OsUtils.isWindows(), false);

        return Arrays.asList(directories);
    }

    private List<String> filterPackageDllFilesByFramework(DependencyInfo depInfo, String packagesDirectory, String framework, List<String> packageFiles) {
        String includes;
        // A concrete framework must be followed by a digit; NO_FRAMEWORK leaves .*Id.*.*.dll,
        // which matches any DLL path that contains the id.
        if (!framework.equals(NO_FRAMEWORK)) {
            includes = MessageFormat.format(NUGET_DLL_PATTERN, depInfo.getArtifactId(), framework + REGEX_NUMBER);
        } else {
            includes = MessageFormat.format(NUGET_DLL_PATTERN, depInfo.getArtifactId(), "");
        }

        List<String> dllFiles = new LinkedList<>();
        Pattern pattern = Pattern.compile(includes, Pattern.CASE_INSENSITIVE);
        for (String packageFile : packageFiles) {
            Matcher m = pattern.matcher(packageFile);
            // matches requires the whole path to fit, so group 0 is the full path, and paths not
            // ending in dll, ignoring case, are dropped.
            if (m.matches()) {
                dllFiles.add(m.group(0));
            }
        }

        return dllFiles;
    }

    // The packages.lock.json may contain versions for different lengths than the version directory names
    // in the NuGet cache. We are using the longer version to filter the directories.
    private String alignVersions(String longVersion, String shortVersion) {
        // Right-pads shortVersion with zeros to the length of longVersion, e.g. 45 and 481 give
        // 450; equal lengths return shortVersion unchanged, as does a negative difference because
        // the loop then does not run.
        StringBuilder alignedVersion = new StringBuilder();
        int lengthDifference = longVersion.length() - shortVersion.length();
        if (lengthDifference == 0) {
            return shortVersion;
        }

        final String zero = "0";
        alignedVersion.append(shortVersion);

        for (int i = 0; i < lengthDifference; i++) {
            alignedVersion.append(zero);
        }

        return alignedVersion.toString();
    }

    private DependencyInfo buildDependencyInfo(PackageData pkg, String bomFile, List<String> nugetPackagesForScan) {
        // Returns null only when both id and version are blank; an entry with just one of them is
        // still built.
        if (StringUtils.isBlank(pkg.getId()) && StringUtils.isBlank(pkg.getVersion())) {
            return null;
        }

        // The package id fills both the group and the artifact id, and the target framework is
        // stored as the language version.
        DependencyInfo result = new DependencyInfo(pkg.getId(), pkg.getId(), pkg.getVersion());
        result.setDependencyType(DependencyType.NUGET);
        result.setLanguageVersion(pkg.getTargetFramework());
        result.setDependencyFile(bomFile);
        try {
            // The additional SHA-1 comes from the lower-cased id, the version and the NUGET type;
            // a failure is logged and the entry continues without it.
            String additionalSha1 = hashCalculator.calculateSha1ByNameVersionAndType(result.getArtifactId().toLowerCase(), result.getVersion(), DependencyType.NUGET);
            result.setAdditionalSha1(additionalSha1);
            result.addChecksum(ChecksumType.ADDITIONAL_SHA1, additionalSha1);
        } catch (Exception e) {
            logger.debug("NugetPackagesConfigCollector - buildDependencyInfo - Failed calculating AdditionalSha1 for {} {}", result.getArtifactId(), result.getVersion(), e);
        }

        // try to calculate Sha1
        if (nugetPackagesForScan == null || nugetPackagesForScan.isEmpty()) {
            // Without candidate .nupkg files no SHA-1 is set, so collectPackagesConfig discards
            // this entry.
            return result;
        }
        // Matches by suffix with the exact casing of id and version, e.g. Demo.Lib 2.0.0 needs a
        // path ending in Demo.Lib.2.0.0.nupkg; the first such path in scanned order is hashed.
        String filename = result.getArtifactId() + "." + result.getVersion() + ".nupkg";
        Optional<String> first = nugetPackagesForScan.stream().filter(filepath -> filepath.endsWith(filename)).findFirst();
        if (first.isPresent()) {
            String nupkgPath = first.get();
            try {
                // A hashing failure is logged, and the entry is returned without a SHA-1, system
                // path or filename.
                String sha1 = DependencyCalculator.calculateSHA1(new File(nupkgPath));
                result.setSha1(sha1);
                result.setSystemPath(nupkgPath);
                File nupkgFile = new File(nupkgPath);
                result.setFilename(nupkgFile.getName());
            } catch (Exception e) {
                logger.debug("Failed calculating Sha1 for {}", nupkgPath, e);
            }
        }

        return result;
    }


}
