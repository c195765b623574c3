package org.lorlerix.config.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.lorlerix.utils.logger.LoggerConfigurationManager;

/**
 * Every setting the agent reads, by type, with its default. Pattern arrays and lists are split
 * on white space, file lists on commas.
 */
public class ConfigPropertyDefinitions {

    private static final String SPACES = "\\s+";
    private static final String COMMAS = "\\s*,\\s*";

    /**
     * The settings that turn a package manager's resolution on; with resolveAllDependencies=false
     * those not set are false.
     */
    private static final List<String> ENABLE_RESOLUTION_FLAGS = Arrays.asList("npm.resolveDependencies",
            "npm.resolveGlobalPackages", "nuget.resolveDependencies", "python.resolveDependencies", "python.resolveGlobalPackages",
            "go.modules.resolveDependencies", "conda.resolveDependencies", "bazel.resolveDependencies",
            "r.resolveDependencies");

    /**
     * The per-package-manager source-file settings that ignoreSourceFiles=true sets when not set.
     */
    private static final List<String> IGNORE_SOURCE_FILES_FLAGS = Arrays.asList("go.modules.ignoreSourceFiles",
            "nuget.ignoreSourceFiles");

    private final List<PropertyDefinition<String>> stringTypes = Arrays.asList(
            new PropertyDefinition<>("wss.url", ""),
            new PropertyDefinition<>("apiKey", ""),
            new PropertyDefinition<>("userKey", ""),
            new PropertyDefinition<>("productName", ""),
            new PropertyDefinition<>("projectName", ""),
            new PropertyDefinition<>("projectToken", ""),
            new PropertyDefinition<>("log.level", "info"),
            new PropertyDefinition<>("logContext", ""),
            new PropertyDefinition<>("log.files.level", "debug"),
            new PropertyDefinition<>("log.files.path", ""),
            new PropertyDefinition<>("failErrorLevel", ""),
            new PropertyDefinition<>("offline.requestFile", "update-request.json"),
            new PropertyDefinition<>("vulnerabilitiesDb", ""),
            new PropertyDefinition<>("r.packageManager", ""),
            new PropertyDefinition<>("nuget.packagesDirectory", ""),
            new PropertyDefinition<>("nuget.preferredEnvironment", ""),
            new PropertyDefinition<>("analyzeMultiModule", ""),
            new PropertyDefinition<>("docker.dockerfilePath", ""),
            new PropertyDefinition<>("docker.excludeBaseImageLabel", ""),
            new PropertyDefinition<>("artifactory.url", ""),
            new PropertyDefinition<>("artifactory.accessToken", ""));

    private final List<PropertyDefinition<Integer>> integerTypes = Arrays.asList(
            new PropertyDefinition<>("commandTimeout", 900),
            new PropertyDefinition<>("log.files.maxFileSize", LoggerConfigurationManager.LOGBACK_DEFAULT_MAX_FILE_SIZE),
            new PropertyDefinition<>("log.files.maxFilesCount", LoggerConfigurationManager.LOGBACK_DEFAULT_MAX_FILE_COUNT));

    private final List<PropertyDefinition<Boolean>> booleanTypes = Arrays.asList(
            new PropertyDefinition<>("cmd.no.config", false),
            new PropertyDefinition<>("offline", false),
            new PropertyDefinition<>("showProgressBar", true),
            new PropertyDefinition<>("resolveAllDependencies", true),
            new PropertyDefinition<>("fileSystemScan", true),
            new PropertyDefinition<>("ignoreSourceFiles", false),
            new PropertyDefinition<>("dependenciesOnly", false),
            new PropertyDefinition<>("projectNameFromDependencyFile", false),
            new PropertyDefinition<>("scanPackageManager", false),
            new PropertyDefinition<>("quickMode", false),
            new PropertyDefinition<>("multiModuleScan", false),
            new PropertyDefinition<>("serverless.scanFunctions", false),
            new PropertyDefinition<>("docker.scanImages", false),
            new PropertyDefinition<>("docker.scanContainers", false),
            new PropertyDefinition<>("docker.tarImages", false),
            new PropertyDefinition<>("docker.scanTarFiles", false),
            new PropertyDefinition<>("docker.deleteTar", false),
            new PropertyDefinition<>("docker.layers", false),
            new PropertyDefinition<>("docker.excludeBaseImage", false),
            new PropertyDefinition<>("npm.resolveDependencies", true),
            new PropertyDefinition<>("npm.resolveGlobalPackages", false),
            new PropertyDefinition<>("npm.includeDevDependencies", false),
            new PropertyDefinition<>("npm.ignoreNpmLsErrors", false),
            new PropertyDefinition<>("npm.failOnNpmLsErrors", null),
            new PropertyDefinition<>("npm.ignoreScripts", false),
            new PropertyDefinition<>("npm.removeDuplicateDependencies", true),
            new PropertyDefinition<>("npm.yarn.frozenLockfile", false),
            new PropertyDefinition<>("nuget.resolveDependencies", true),
            new PropertyDefinition<>("nuget.ignoreSourceFiles", false),
            new PropertyDefinition<>("nuget.runPreStep", false),
            new PropertyDefinition<>("nuget.resolveNuspecFiles", true),
            new PropertyDefinition<>("nuget.resolveCsProjFiles", true),
            new PropertyDefinition<>("nuget.resolvePackagesConfigFiles", true),
            new PropertyDefinition<>("nuget.resolveAssetsFiles", true),
            new PropertyDefinition<>("nuget.csProj.resolveProjectReference", true),
            new PropertyDefinition<>("nuget.resolveSystemPackages", false),
            new PropertyDefinition<>("python.resolveDependencies", true),
            new PropertyDefinition<>("python.resolveGlobalPackages", false),
            new PropertyDefinition<>("python.IgnorePipenvInstallErrors", false),
            new PropertyDefinition<>("python.runPipenvPreStep", false),
            new PropertyDefinition<>("python.pipenvDevDependencies", false),
            new PropertyDefinition<>("python.includePipenvDevDependencies", false),
            new PropertyDefinition<>("python.runPoetryPreStep", false),
            new PropertyDefinition<>("python.includePoetryDevDependencies", false),
            new PropertyDefinition<>("go.modules.resolveDependencies", true),
            new PropertyDefinition<>("go.modules.runPreStep", false),
            new PropertyDefinition<>("go.modules.ignoreSourceFiles", false),
            new PropertyDefinition<>("go.modules.removeDuplicateDependencies", true),
            new PropertyDefinition<>("go.modules.includeTestDependencies", false),
            new PropertyDefinition<>("conda.resolveDependencies", true),
            new PropertyDefinition<>("bazel.resolveDependencies", true),
            new PropertyDefinition<>("bazel.runPreStep", false),
            new PropertyDefinition<>("r.resolveDependencies", false));

    private final List<PropertyDefinition<String[]>> arrayTypes = Arrays.asList(
            new PropertyDefinition<>("includes", new String[0], SPACES),
            new PropertyDefinition<>("excludes", new String[0], SPACES),
            new PropertyDefinition<>("archiveIncludes", new String[0], SPACES),
            new PropertyDefinition<>("archiveExcludes", new String[0], SPACES),
            new PropertyDefinition<>("python.requirementsFileIncludes", new String[]{"requirements.txt"}, SPACES),
            new PropertyDefinition<>("analyzeMultiModulePackageManagers", null, SPACES),
            new PropertyDefinition<>("analyzeMultiModuleExclusions", null, SPACES));

    /**
     * Each manager gets new lists, which it may add to.
     */
    private final List<PropertyDefinition<List>> listTypes = Arrays.asList(
            new PropertyDefinition<>("cmd.offline.request.files", new ArrayList<String>(), COMMAS),
            new PropertyDefinition<>("keepTempFolders", new ArrayList<String>(), COMMAS),
            new PropertyDefinition<>("artifactory.includes", new ArrayList<String>(), SPACES),
            new PropertyDefinition<>("artifactory.excludes", new ArrayList<String>(), SPACES),
            new PropertyDefinition<>("artifactory.repoKeys", new ArrayList<String>(), SPACES));

    public List<PropertyDefinition<String>> getStringTypesList() {
        return stringTypes;
    }

    public List<PropertyDefinition<Integer>> getIntegerTypesList() {
        return integerTypes;
    }

    public List<PropertyDefinition<Boolean>> getBooleanTypesList() {
        return booleanTypes;
    }

    public List<PropertyDefinition<String[]>> getArrayTypesList() {
        return arrayTypes;
    }

    public List<PropertyDefinition<List>> getListTypesList() {
        return listTypes;
    }

    public Collection<String> getEnableResolutionFlags() {
        return ENABLE_RESOLUTION_FLAGS;
    }

    public Collection<String> getIgnoreSourceFilesFlags() {
        return IGNORE_SOURCE_FILES_FLAGS;
    }
}
