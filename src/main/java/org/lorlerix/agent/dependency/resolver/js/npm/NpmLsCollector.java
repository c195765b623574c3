package org.lorlerix.agent.dependency.resolver.js.npm;

import java.io.File;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.js.JsDownloader;
import org.lorlerix.agent.dependency.resolver.js.JsUtils;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.NpmLsJson;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.FailErrorLevelHandler;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.StatusCode;
import org.lorlerix.utils.SystemExit;
import org.lorlerix.utils.SystemExitLogLevel;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Runs 'npm ls' in a project folder and turns its JSON output into a DependencyInfo tree.
 * npmLsFailureStatus is per-call state, reset at the start of each collectDependencies call.
 */
public class NpmLsCollector {

    /* --- Members --- */

    private final Logger logger = LoggerFactory.getLogger(NpmLsCollector.class);

    public static final String LS_COMMAND = "ls";
    public static final String LS_PARAMETER_JSON = "--json";
    private static final String LS_PARAMETER_LONG = "--long";
    private static final String LS_ALL = "--all";
    protected static final String NPM_COMMAND = OsUtils.isWindows() ? "npm.cmd" : "npm";
    protected static final String IGNORE_SCRIPTS =  "--ignore-scripts";
    private static final String LS_ONLY_PROD_ARGUMENT = "--only=prod";
    private final FailErrorLevelHandler failErrorLevelHandler;
    private final boolean ignoreScripts;

    private final JsDownloader downloader;

    /* --- protected Members --- */

    protected boolean includeDevDependencies;
    protected boolean ignoreNpmLsErrors;
    protected boolean npmLsFailureStatus;
    protected boolean removeDuplicateDependencies;
    private Boolean failOnNpmLsErrors;

    /* --- Constructor --- */

    public NpmLsCollector(Map<String, Object> properties, JsDownloader downloader) {
        // npm.includeDevDependencies, npm.ignoreNpmLsErrors, npm.ignoreScripts and
        // npm.removeDuplicateDependencies must be present, because a null Boolean throws a
        // NullPointerException when unboxed into these fields.
        this.includeDevDependencies = (Boolean) properties.get("npm.includeDevDependencies");
        this.ignoreNpmLsErrors = (Boolean) properties.get("npm.ignoreNpmLsErrors");
	    Boolean failOnErrors = (Boolean) properties.get("npm.failOnNpmLsErrors");
        // when set, npm.failOnNpmLsErrors overrides npm.ignoreNpmLsErrors
        if (failOnErrors != null) {
	        if(failOnErrors) {
		        this.ignoreNpmLsErrors = false;
		        failOnNpmLsErrors = true;
	        }
	        else {
		        // An explicit false only turns on ignoring. failOnNpmLsErrors stays null, so the
		        // strict check in validateNpmLsErrors stays off.
		        this.ignoreNpmLsErrors = true;
	        }
        }

        this.downloader = downloader;
        this.ignoreScripts = (Boolean) properties.get("npm.ignoreScripts");
        this.npmLsFailureStatus = false;

        this.failErrorLevelHandler = FailErrorLevelHandler.getInstance();
        this.removeDuplicateDependencies = (Boolean) properties.get("npm.removeDuplicateDependencies");
    }

	/* --- Public methods --- */

    /**
     * Collects dependencies for the given project.
     * @param topFolder project work dir
     * @return The collected dependencies info
     */
    public List<DependencyInfo> collectDependencies(String topFolder, boolean enabledImpactAnalysis) {

        logger.debug("NpmLsCollector - collectDependencies - Start {}", topFolder);
        List<DependencyInfo> dependencies = new LinkedList<>();
        // This setting persists on the instance, so later calls keep duplicates even without
        // impact analysis.
        if (enabledImpactAnalysis) removeDuplicateDependencies = false;
        // Reset so that a failure from an earlier call does not fail this one.
        npmLsFailureStatus = false;
        Command npmLsResult = executeNpmLs(topFolder);

        try {
            dependencies.addAll(parseResultsAndCollectDeps(topFolder, npmLsResult));
        } catch (Exception e) {
            // Any parse exception counts as a failure, but it only yields null below when errors
            // are not ignored.
            npmLsFailureStatus = true;
            logger.debug("Error: ", e);
            String errorMsg = "Error getting dependencies after running '" + StringUtils.join(npmLsResult.getArgs(), " ") + "' on " + topFolder +
                    ", error : " + e.getMessage();
            failErrorLevelHandler.handleFailErrorLevel(errorMsg, logger, "error", enabledImpactAnalysis);
        }

        if (npmLsFailureStatus && !ignoreNpmLsErrors) {
            logger.debug("NpmLsCollector - collectDependencies - End, Failed");
            failErrorLevelHandler.handleFailErrorLevel("npm.resolveDependencies = true, but there was an error in 'npm ls' command", logger, "error", enabledImpactAnalysis);
            // null tells the caller the run failed. An empty list means nothing failed but nothing
            // was found.
            return null;
        } else {
            logger.debug("NpmLsCollector - collectDependencies - End");
            return dependencies;
        }
    }

    /* --- Private methods --- */

    /**
     * Executes the actual 'npm ls'.
     *
     * @param topFolder project work dir
     */
    private Command executeNpmLs(String topFolder) {
        // --all lists the whole tree rather than only top-level packages.
        Command npmLsCmd = new Command(topFolder, NPM_COMMAND, LS_COMMAND, LS_ALL ,LS_PARAMETER_JSON, LS_PARAMETER_LONG);
        if (!includeDevDependencies) {
            npmLsCmd.addArgs(LS_ONLY_PROD_ARGUMENT);
        }
        String args = StringUtils.join(npmLsCmd.getArgs(), " ");
        logger.debug("Trying to collect dependencies via {}", args);
        npmLsCmd.setPrintOutput(false);
        npmLsCmd.execute();
        return npmLsCmd;
    }

    /**
     * Parse the results and collect dependencies and validate npm ls result
     * @param topFolder project root folder
     * @param npmLsResult the 'npm ls' result
     * @return List of dependencies
     */
    private List<DependencyInfo> parseResultsAndCollectDeps(String topFolder, Command npmLsResult) {
        List<DependencyInfo> dependencies = new LinkedList<>();
        NpmLsJson npmLsJson = JsUtils.parseNpmLsOutput(npmLsResult.getOutputFile());
        boolean success = validateNpmLsErrors(npmLsJson, topFolder, npmLsResult);
        // When errors are ignored, a failed validation still lets the output be parsed.
        npmLsFailureStatus = !success && !ignoreNpmLsErrors;

        if (npmLsJson != null && !npmLsJson.isEmptyObject() && !npmLsFailureStatus) {
            logger.debug("'npm ls' output is not empty");
            String pathToPackageJson = new File(topFolder, "package.json").getAbsolutePath();
            dependencies = getNpmLsJsonDependencies(npmLsJson, pathToPackageJson);
        }

        // This also fires when parsing was skipped because of a failure, suggesting an install as
        // the likely remedy.
        if (dependencies.isEmpty()) {
            String args = StringUtils.join(npmLsResult.getArgs(), " ");
            String installArgs = StringUtils.join(getInstallParams(), " ");
            logger.warn("Failed getting dependencies after running '{}', try running {} in {} folder", args, installArgs, topFolder);
        }
        return dependencies;
    }

    private String[] getInstallParams() {
        if (ignoreScripts) {
            return new String[]{NPM_COMMAND, "install", IGNORE_SCRIPTS};
        }
        return new String[]{NPM_COMMAND, "install"};
    }

    /**
     * Validate npm ls output for errors
     * @param npmLsJson result of npm ls parser
     * @param rootDirectory the project root folder
     * @param npmLsCmd the output of the command results
     * @return true if no errors
     */
    private boolean validateNpmLsErrors(NpmLsJson npmLsJson, String rootDirectory, Command npmLsCmd) {
        // Success needs both parsed JSON and an error-free process. The strict checks below run
        // only otherwise.
        boolean success = npmLsJson != null && !npmLsCmd.isErrorInProcess();
        if (success) {
            return true;
        } else {

            String args = StringUtils.join(npmLsCmd.getArgs(), " ");
            logger.error("Found error in {} command", args);

            // so if flag is true -> don't ignore warnings, check if there are warnings
            // if there are any -> exit with error
	        if (failOnNpmLsErrors != null && failOnNpmLsErrors) {
		        List<String> linesOfNpmLsJsonErrors = npmLsCmd.getErrorOutputLines();
                // Check if npm is version 7 (error output holds JSON)
                boolean isNpm7 = linesOfNpmLsJsonErrors.stream().anyMatch(line -> line.startsWith("{"));
                if (isNpm7) {
                    // run npm ls without the --json flag and without the --long flag
                    Command cmd = new Command(rootDirectory, NPM_COMMAND, LS_COMMAND, LS_ALL);
                    // for prod only
                    if (!includeDevDependencies) {
                        cmd.addArgs(LS_ONLY_PROD_ARGUMENT);
                    }
                    String checkArgs = StringUtils.join(cmd.getArgs(), " ");
                    logger.debug("running '{}' to check errors", checkArgs);
                    cmd.execute();
                    linesOfNpmLsJsonErrors = cmd.getErrorOutputLines();
                }

		        // With no error lines at all, success keeps its false value from above.
		        if (linesOfNpmLsJsonErrors != null && !linesOfNpmLsJsonErrors.isEmpty()) {
			        List<String> checkList = removeNpmWarningLines(linesOfNpmLsJsonErrors);
			        // program will ignore warnings
			        if (checkList.isEmpty()) {
				        // Only warnings were found, so they do not count as a failure.
				        success = true;
			        }
			        // else -> program will exit with error
			        else {
				        success = false;
				        SystemExit.exit(StatusCode.ERROR, "Errors found in 'npm ls' command, while flag npm.failOnNpmLsErrors is true program will exit", SystemExitLogLevel.INFO, true);
			        }
		        }

	        }
        }


        return success;
    }

    /**
     * Remove the warning lines from output (leave only error lines)
     * @param linesOfNpmLsJsonErrors lines of the command
     * @return list of lines that are considered errors
     */
    private List<String> removeNpmWarningLines(List<String> linesOfNpmLsJsonErrors) {
        // These two trailing lines only point to the npm log file, so they are not real errors.
        // For 5 lines, the first 3 are kept.
        boolean isNpmNew = linesOfNpmLsJsonErrors.stream().anyMatch(line -> line.startsWith("npm ERR! A complete log of this run"));
        // remove the last two npm log lines, such as "npm ERR! A complete log of this run can be found in"
        if (isNpmNew) {
            linesOfNpmLsJsonErrors = linesOfNpmLsJsonErrors.subList(0, linesOfNpmLsJsonErrors.size() - 2);
        }
        // remove npm warnings such as missing dependency or extraneous error - will be ignored if exist
        return linesOfNpmLsJsonErrors.stream()
                .filter(line -> line.startsWith("npm ERR!") && !(line.startsWith("npm ERR! code")) && !line.contains("npm ERR! extraneous:")
                        && !line.contains("npm ERR! peer dep missing:")).collect(Collectors.toList());
    }

    /**
     * Accepts parsed 'npm ls' results and extracts dependency information.
     * @param npmLsJson parsed 'npm ls' results
     * @param bomFilePath path of the project's package.json
     */
    private List<DependencyInfo> getNpmLsJsonDependencies(NpmLsJson npmLsJson, String bomFilePath) {
        List<DependencyInfo> dependencies = new LinkedList<>();
        if (npmLsJson != null && !npmLsJson.isEmptyObject()) {
            dependencies = buildNpmLsTree(npmLsJson.getDependencies(), bomFilePath);
        }
        return dependencies;
    }

    /**
     * Accepts parsed 'npm ls' results and extracts dependency information.
     * @param npmLsDependencies parsed 'npm ls' results
     * @param bomFilePath path of the project's package.json
     */
    private List<DependencyInfo> buildNpmLsTree(Map<String,NpmLsJson> npmLsDependencies, String bomFilePath) {
        // Dependencies are keyed by install path, so the same name and version installed in two
        // folders stay separate nodes. LinkedHashSet keeps npm's order.
        Set<String> directDeps = npmLsDependencies.values().stream().map(NpmLsJson::getPath).collect(Collectors.toCollection(LinkedHashSet::new));
        Map<String, Set<String>> keyToChildren = new HashMap<>();
        Map<String,DependencyInfo> keyToDependencyInfo = new HashMap<>();
        Map<String, String> keyToResolved = new HashMap<>();
        // build dependencyInfo tree
        this.fetchChildrenAndInfo(keyToChildren, npmLsDependencies, keyToDependencyInfo, bomFilePath, keyToResolved);
        // Resolved values are gathered during the walk so that sha1 can be filled in for entries
        // npm gave none.
        this.enrichSha1NpmLs(keyToDependencyInfo, keyToResolved);

        // DependencyInfoUtils.buildHierarchyTreeDeduped links entries by path using the two maps
        // filled above.
        Collection<DependencyInfo> result = DependencyInfoUtils.buildHierarchyTreeDeduped(directDeps, keyToChildren, keyToDependencyInfo);
        if (removeDuplicateDependencies) {
            JsUtils.removeDeduped(result);
        }
        // Copied into a new ArrayList because the method returns a List.
        return new ArrayList<>(result);
    }

    private void enrichSha1NpmLs(Map<String,DependencyInfo> keyToDependencyInfo, Map<String, String> keyToResolved ) {
        JsUtils.enrichSha1Npm7(keyToDependencyInfo, keyToResolved, downloader);
        downloader.runSha1ThreadCollection();
    }


    private void fetchChildrenAndInfo(Map<String, Set<String>> keyToChildren, Map<String,NpmLsJson> npmLsDependencies,
                                      Map<String, DependencyInfo> keyToDependencyInfo, String bomFilePath, Map<String, String> keyToResolved) {
        Set<NpmLsJson> dependencies = new LinkedHashSet<>(npmLsDependencies.values());
        for (NpmLsJson depValue : dependencies) {
            // Entries without name and version, or marked missing or peer-missing, are skipped
            // together with their whole subtree.
            if (!depValue.nameVersionAreNull() && depValue.getPeerMissing() == null && !depValue.isMissing()) {
                String depPath = depValue.getPath();
                keyToResolved.put(depPath, depValue.getResolved());
                Map<String,NpmLsJson> children = depValue.getDependencies();
                Set<String> childrenPaths = children.values().stream().map(NpmLsJson::getPath).collect(Collectors.toCollection(LinkedHashSet::new));
                // A path already seen keeps its first DependencyInfo and children. Its children
                // are still walked, which only re-adds known paths.
                if (!keyToChildren.containsKey(depPath)) {
                    // Leaf packages get no entry in keyToChildren.
                    if (!childrenPaths.isEmpty()) {
                        keyToChildren.put(depPath, childrenPaths);
                    }
                    DependencyInfo depInfo = createDependencyInfoObj(depValue, bomFilePath);
                    keyToDependencyInfo.put(depPath, depInfo);
                }
                fetchChildrenAndInfo(keyToChildren, children, keyToDependencyInfo, bomFilePath, keyToResolved);
            } else {
                String name = depValue.getName();
                if (depValue.isMissing()) {
                    logger.warn("Unmet dependency --> {}", name);
                } else if (depValue.getPeerMissing() != null) {
                    logger.warn("Unmet dependency --> peer missing {}", name);
                }
            }
        }
    }

    /**
     * creates DependencyInfo object from NpmLsJson
     * @param npmLsObj fetched from NPM -->ls function
     * @param bomFilePath path of the bom file where the dependency appears - package.json
     * @return DependencyInfo object
     */
    private DependencyInfo createDependencyInfoObj(NpmLsJson npmLsObj, String bomFilePath) {
        String depName = npmLsObj.getName();
        String depVersion = npmLsObj.getVersion();
        // For example, name "lodash" and version "4.17.21" give "lodash-4.17.21.tgz".
        String fileName = MessageFormat.format(JsUtils.NPM_PACKAGE_FORMAT, depName, depVersion);
        String path = npmLsObj.getPath();
        String sha1 = npmLsObj.getSha1();

        // The constructor receives the name as groupId, which setAdditionalSha1 reads back.
        DependencyInfo depInfo = new DependencyInfo(depName, fileName, depVersion);
        depInfo.setFilename(fileName);
        depInfo.setDependencyFile(bomFilePath);
        depInfo.setDependencyType(DependencyType.NPM);
        depInfo.setOptional(npmLsObj.isOptional());
        if (path != null) {
            // Points at the package's own package.json, for example <path>/package.json as an
            // absolute path.
            depInfo.setSystemPath(Paths.get(path, "package.json").toAbsolutePath().toString());
        }
        // The additional sha1 is always set. The sha1 from npm overrides the primary one only when
        // it is non-empty.
        setAdditionalSha1(depInfo);
        if (StringUtils.isNotEmpty(sha1)) {
            depInfo.setSha1(sha1);
        }
        return depInfo;
    }

    private void setAdditionalSha1(DependencyInfo depInfo) {
        // Name and version are lowercased, so a case difference gives the same checksum.
        String additionalSha1 = DependencyInfoUtils.calculateAdditionalSha1(depInfo.getGroupId().toLowerCase(), depInfo.getVersion().toLowerCase(), depInfo.getDependencyType());
        depInfo.setAdditionalSha1(additionalSha1);
        depInfo.addChecksum(ChecksumType.ADDITIONAL_SHA1, additionalSha1);
    }

}
