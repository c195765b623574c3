/*
 * Resolves a Python project's dependencies from poetry.lock and from the output of `poetry show
 * --tree`, starting from the path of its pyproject.toml. collectDependenciesOfResolver takes the
 * manifest's folder and can first run `poetry install`. parseLockFile then fills depInfoMap with
 * name-to-version pairs, and parseDependenciesTree runs the tree command so parseTree can rebuild
 * the parent/child hierarchy. depInfoMap is instance state shared by these steps, so the lock file
 * must be parsed before the tree is read. Errors are logged and handed to the fail-level handler
 * rather than thrown, so callers get a partial or empty list.
 */
package org.lorlerix.agent.dependency.resolver.python;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.utils.FailErrorLevelHandler;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Class responsible for resolving python dependencies using poetry.
 *
 */
@EnableRecommendation(prefix = "python")
@EnableDependencyResolver(enableFlags = {"python.resolveDependencies"}, disableFlags = "quickMode")
public class PoetryDependencyResolver extends AbstractPythonDependencyResolver {

    /* --- Constants --- */
    private static final String LOCK_FILE_NAME = "poetry.lock";
    private static final String POETRY = "poetry";
    private static final String SHOW = "show";
    private static final String TREE = "--tree";
    private static final String INSTALL = "install";
    private static final String PACKAGE = "[[package]]";
    private static final String PACKAGE_DEP = "[package.dependencies]";
    private static final String METADATA = "[metadata]";
    private static final String NAME = "name";
    private static final String VERSION = "version";
    private static final int INDEX_ZERO = 0;
    // Column width of one nesting level in the tree output; parseTree steps back this many columns
    // for each level it climbs when a line moves left.
    private static final int INDENTATION_SIZE = 4;
    private static final String IGNORE_DEV_DEPS = "--no-dev";
    public static final String EXCEPTION = "Exception: ";

    /* --- Private members --- */

    private final Logger logger = LoggerFactory.getLogger(PoetryDependencyResolver.class);
    // When true, `poetry install` runs in the project folder before the lock file is looked for.
    private boolean runPreStep;
    // When false, both `poetry install` and `poetry show --tree` get --no-dev appended.
    private boolean poetryIncludeDevDependencies;
    // Package name to version, read from poetry.lock; parseTree skips any tree line whose name is
    // not a key here, and getDependencyInfo takes versions from it.
    private HashMap<String, String> depInfoMap;

    /* --- Constructors --- */

    /**
     * Deprecated
     * Constructor.
     *
     * @param runPoetryPreStep run poetry install before resolving.
     * @param poetryIncludeDevDependencies include dev dependencies.
     */
    @Deprecated
    public PoetryDependencyResolver(boolean runPoetryPreStep, boolean poetryIncludeDevDependencies) {
        super();
        this.depInfoMap = new HashMap<>();
        this.runPreStep = runPoetryPreStep;
        this.failErrorLevelHandler = FailErrorLevelHandler.getInstance();
        this.poetryIncludeDevDependencies = poetryIncludeDevDependencies;
    }

    /**
     * Constructor.
     *
     * @param configValues python-related configuration
     */
    public PoetryDependencyResolver(Map<String, Object> configValues) {
        // Both keys must be present with Boolean values, because unboxing a missing (null) value
        // throws NullPointerException.
        this.runPreStep = ((Boolean) configValues.get("python.runPoetryPreStep"));
        this.poetryIncludeDevDependencies = ((Boolean) configValues.get("python.includePoetryDevDependencies"));
        this.failErrorLevelHandler = FailErrorLevelHandler.getInstance();
        this.depInfoMap = new HashMap<>();
    }

    /**
     * Default constructor
     */
    public PoetryDependencyResolver() {
    }

    /* --- Overridden methods --- */

    @Override
    public Collection<DependencyInfo> collectDependenciesOfResolver(String bomFile) {
        final List<DependencyInfo> dependencyTree = new ArrayList<>();
        try {
            // The folder is everything before the last separator, so "/app/pyproject.toml" gives
            // "/app" and the lock path "/app/poetry.lock"; a path with no separator makes
            // substring throw, which the catch below handles.
            String bomFileFolder = bomFile.substring(0, bomFile.lastIndexOf(File.separator));
            String lockFilePath = bomFileFolder + File.separator + LOCK_FILE_NAME;
            File lockFile = new File(lockFilePath);
            // The pre-step runs before the lock-file check so that `poetry install` can create
            // poetry.lock when it is missing.
            if (runPreStep) {
                runPreStep(bomFileFolder);
            }
            //Check if the lock file exists and  extract dependency/version from it
            if (lockFile.isFile()) {
                // Must come first: the tree parse keeps only names that this call has put into
                // depInfoMap.
                parseLockFile(lockFilePath);
                dependencyTree.addAll(parseDependenciesTree(bomFileFolder));
            } else {
                logger.warn("resolvePoetryDependencies: failed, no lock file found. please run `poetry install` manually or python.runPoetryPreStep=true in config file.");
                // Nothing is thrown here; the handler decides how a missing lock file is reported,
                // and the empty list is still returned.
                failErrorLevelHandler.handleFailErrorLevel("Poetry.resolveDependencies failed, no lock file found.",
                        logger, "error", isImpactAnalysisEnabled);
            }
        } catch (Exception e) {
            // Any exception from path handling or the pre-step ends up here, and the list is
            // returned with whatever it already holds.
            logger.warn("Error: class- {}, message- {}", e.getClass(), e.getMessage());
            failErrorLevelHandler.handleFailErrorLevel("Poetry.resolveDependencies failed, " + e.getMessage(), logger, "error", isImpactAnalysisEnabled);
        }

        return dependencyTree;
    }

    @Override
    public boolean isPackageManagerInstalled(String rootDirectory) {
        // Runs `poetry --version` from the current directory, ignoring rootDirectory; the result
        // is just whether that command succeeded.
        Command cmd = new Command(".", POETRY, "--version");
        return cmd.execute();
    }

    /**
     * Deprecated.
     *
     * @param projectFolder     not used
     * @param topLevelFolder    not used
     * @param dependenciesFiles files to scan for dependencies; the first one is resolved
     * @return a list of the dependencies given by the path
     */
    @Deprecated
    public Collection<DependencyInfo> resolvePoetryDependencies(String projectFolder, String topLevelFolder, Set<String> dependenciesFiles) {
        // Only the first element of the set's array is resolved, so with several files the choice
        // depends on the set's iteration order; an empty set throws
        // ArrayIndexOutOfBoundsException.
        return collectDependenciesOfResolver((String) dependenciesFiles.toArray()[INDEX_ZERO]);
    }

    @Override
    public String getPackageManager() {
        return POETRY;
    }

    @Override
    public Collection<String> getManifestFiles() {
        return Collections.singletonList("pyproject.toml");
    }

    @Override
    public String getDependencyTypeName() {
        return POETRY.toUpperCase();
    }

    @Override
    public String[] getBomPattern() {
        String[] bomPattern = super.getBomPattern();
        // Keeps only the inherited patterns that end in ".toml", since this resolver reads only
        // pyproject.toml manifests.
        return Arrays.stream(bomPattern).filter(patterns -> patterns.endsWith(".toml")).toArray(String[]::new);
    }

    @Override
    public String[] getDefaultBomPattern() {
        return new String[]{"**/*pyproject.toml"};
    }

    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
        for (String file : filesSet) {
            // The first pyproject.toml outside an excluded folder is enough; putIfAbsent leaves a
            // value the user already set unchanged.
            if (!isExcludedTargetFolder(file) && file.endsWith("pyproject.toml")) {
                logger.info("{} file/folder detected", file);
                params.putIfAbsent("python.resolveDependencies", true);
                break;
            }
        }
    }

    @Override
    public Collection<String> getRecommendationIncludes() {
        List<String> includes = new LinkedList<>();
        includes.add("**/*pyproject.toml");
        return includes;
    }

    /* --- Private methods --- */

    private List<DependencyInfo> parseDependenciesTree(String bomFileFolder) {
        List<DependencyInfo> dependencyTree = new ArrayList<>();
        try {
            Command cmd = new Command(bomFileFolder, POETRY, SHOW, TREE);
            // poetry draws the tree with the ASCII glyphs that parseTree reads only when its output is not UTF-8
            cmd.setCustomEnvironmentVariables(Collections.singletonMap("PYTHONIOENCODING", "ascii:replace"));
            // Dev dependencies are hidden from the tree on the same flag as the install step, so
            // the two commands see the same set.
            if (!poetryIncludeDevDependencies) {
                cmd.addArgs(IGNORE_DEV_DEPS);
            }
            boolean success = cmd.execute();
            List<String> treeOutput = cmd.getOutputLines();
            // On a failed command the output is ignored and the empty list is returned.
            if (!success) {
                failErrorLevelHandler.handleFailErrorLevel("Failed to execute poetry show --tree command", logger, "error", isImpactAnalysisEnabled);
            } else if (!treeOutput.isEmpty()) {
                dependencyTree = parseTree(treeOutput);
            }
        } catch (Exception e) {
            logger.warn("Couldn't parse line, error: {} - {}", e.getClass(), e.getMessage());
        }
        return dependencyTree;
    }

    // Builds the tree from `poetry show --tree` output, where top-level packages start at column 0
    // and nested ones start with "|", "`" or a space. The column of the first "-" acts as the
    // depth, and the stack holds the chain of ancestors of the line being read. Trace: "requests
    // 2.31.0 desc" is a root and becomes the whole stack; "|-- urllib3 >=1.21" (dash at 1) becomes
    // its child; "|   `-- idna >=2.5" (dash at 5) becomes urllib3's child; "`-- certifi >=2017"
    // (dash at 1) pops back to requests and becomes its child.
    private List<DependencyInfo> parseTree(List<String> treeOutput) {
        List<DependencyInfo> dependencyTree = new ArrayList<>();
        Stack<DependencyInfo> parentDependencies = new Stack<>();
        int prevLineIndentation = 0;

        for (String singleLine : treeOutput) {
            try {
                if (singleLine.startsWith("|") || singleLine.startsWith("`") || singleLine.startsWith(" ")) {
                    singleLine = rtrim(singleLine);
                    int indexOfFirstDash = singleLine.indexOf("-");
                    String dependencyName = getDependencyName(indexOfFirstDash, singleLine);
                    // Lines for names absent from poetry.lock are dropped and do not update
                    // prevLineIndentation.
                    if (!depInfoMap.containsKey(dependencyName)) {
                        continue;
                    }
                    DependencyInfo currentDependency = getDependencyInfo(dependencyName);
                    if (singleLine.startsWith("|") || singleLine.startsWith(" ") || singleLine.startsWith("`")) {
                        // A nested line with no root before it has no parent to attach to and is
                        // dropped.
                        if (parentDependencies.isEmpty()) {
                            continue;
                        }
                        // Same column as the previous line means a sibling, so the previous entry
                        // is popped and the parent is on top again.
                        if (indexOfFirstDash == prevLineIndentation) {
                            parentDependencies.pop();
                        } else if (indexOfFirstDash < prevLineIndentation) {
                            // Pops one level per INDENTATION_SIZE columns: from column 5 back to 1
                            // the loop pops at 5 and at 1, stopping at -3, which is not above 1 -
                            // 4 = -3.
                            while (prevLineIndentation > indexOfFirstDash - INDENTATION_SIZE && !parentDependencies.isEmpty()) {
                                parentDependencies.pop();
                                prevLineIndentation -= INDENTATION_SIZE;
                            }
                        }
                        if (!parentDependencies.isEmpty()) {
                            // Each occurrence gets its own DependencyInfo, so a package that
                            // appears under several parents is added once under each.
                            parentDependencies.peek().getChildren().add(currentDependency);
                        } else {
                            dependencyTree.add(currentDependency);
                        }
                        // Pushed so that deeper lines that follow attach beneath it.
                        parentDependencies.push(currentDependency);
                    } else {
                        dependencyTree.add(currentDependency);
                        clearStackAndPushDirectParent(parentDependencies, currentDependency);
                    }
                    // The column is kept so the next line can tell whether it is a sibling, a
                    // child or a return to a higher level.
                    prevLineIndentation = indexOfFirstDash;
                } else {
                    // A top-level line always starts a new root at depth 0.
                    prevLineIndentation = 0;
                    String dependencyName = getDependencyName(singleLine);
                    if (!depInfoMap.containsKey(dependencyName)) {
                        continue;
                    }
                    DependencyInfo tmpDepInfo = getDependencyInfo(dependencyName);
                    dependencyTree.add(tmpDepInfo);
                    clearStackAndPushDirectParent(parentDependencies, tmpDepInfo);
                }
            } catch (Exception e) {
                // A line that fails to parse is logged and skipped; the loop goes on with the next
                // line.
                logger.warn("Couldn't parse line {}, error: {} - {}", singleLine, e.getClass(), e.getMessage());
            }
        }

        return dependencyTree;
    }

    // After a root line, the stack holds only that root, dropping the previous root's chain.
    private void clearStackAndPushDirectParent(Stack<DependencyInfo> parentDependencies, DependencyInfo tmpDepInfo) {
        parentDependencies.clear();
        parentDependencies.push(tmpDepInfo);
    }

    // Extracts the name from a nested line. For "|   `-- idna >=2.5" the first dash is at 5 and
    // the last space at 12, so the substring is "- idna", and the text after its first space is
    // "idna".
    private String getDependencyName(int indexOfFirstDash, String singleLine) {
        int indexOfLastSpace = singleLine.lastIndexOf(" ");
        String subString = singleLine.substring(indexOfFirstDash + 1, indexOfLastSpace);
        return subString.substring(subString.indexOf(" ") + 1);
    }

    private String getDependencyName(String singleLine) {
        //When using --tree, the version comes after the dependency name.
        //e.g. python-dotenv 0.14.0 A...
        int indexOfLastSpace = singleLine.lastIndexOf(" ");
        // A line with only one space, such as "pkg 1.0", leaves a substring without a space, so
        // the substring below throws and parseTree logs and skips that line.
        String subString = singleLine.substring(INDEX_ZERO, indexOfLastSpace);
        //subString is now python-dotenv 0.14.0, and we split it to get the dependency name only
        return subString.substring(INDEX_ZERO, subString.indexOf(" "));
    }

    // Builds a new PYTHON dependency whose group id is the name and whose version comes from
    // depInfoMap, with an additional SHA-1 computed from name, version and type.
    private DependencyInfo getDependencyInfo(String dependencyName) {
        String version = depInfoMap.get(dependencyName);

        DependencyInfo tmpDepInfo = new DependencyInfo();
        tmpDepInfo.setDependencyType(DependencyType.PYTHON);
        tmpDepInfo.setGroupId(dependencyName);
        tmpDepInfo.setVersion(version);

        String additionalSha1 = DependencyInfoUtils.calculateAdditionalSha1(dependencyName, version, DependencyType.PYTHON);
        tmpDepInfo.setAdditionalSha1(additionalSha1);
        return tmpDepInfo;
    }

    private static String rtrim(String s) {
        // Strips trailing whitespace only; the leading glyphs and spaces must stay because their
        // width gives the depth.
        int i = s.length() - 1;
        while (i >= 0 && Character.isWhitespace(s.charAt(i))) {
            i--;
        }
        return s.substring(0, i + 1);
    }

    /**
     * Trigger "poetry install" in preStep mode
     *
     * @param folderPath the folder path
     */
    private void runPreStep(String folderPath) {
        logger.debug("running pre-steps on folder {}", folderPath);
        boolean success = false;

        // run poetry install
        List<String> installOutput = runPoetryInstall(folderPath);

        // Success means only that `poetry install` produced output lines, whatever its exit
        // status.
        if (!installOutput.isEmpty()) {
            success = true;
        }

        if (!success) {
            logger.warn("Can't run '{} {}'", POETRY, INSTALL);
            failErrorLevelHandler.handleFailErrorLevel("dart.runPreStep = true, but the pre-step failed", logger, "preStep", isImpactAnalysisEnabled);
        }
    }

    // Runs `poetry install` in the project folder and returns its output lines, or an empty list
    // if the command throws before producing any.
    private List<String> runPoetryInstall(String folderPath) {
        List<String> installOutput = new LinkedList<>();
        try {
            Command cmd = new Command(folderPath, POETRY, "install");
            if (!poetryIncludeDevDependencies) {
                cmd.addArgs(IGNORE_DEV_DEPS);
            }
            boolean success = cmd.execute();
            installOutput = cmd.getOutputLines();

            if (!success) {
                logger.warn("Failed to execute poetry install command, folderPath: {}", folderPath);
                failErrorLevelHandler.handleFailErrorLevel("python.runPoetryPreStep = true, but the pre-step failed", logger, "preStep", isImpactAnalysisEnabled);
            }
        } catch (Exception e) {
            logger.warn("Failed during run poetry install command, Exception: {}", e.getMessage());
        }
        return installOutput;
    }

    // Reads poetry.lock line by line: "[[package]]" opens a block, the name and version keys are
    // captured, and a blank line closes the block and stores the pair. For example, "[[package]]",
    // 'name = "requests"', 'version = "2.31.0"' and then a blank line store requests -> 2.31.0.
    // The map is cleared first so earlier calls leave no entries.
    private void parseLockFile(String lockFilePath) {
        depInfoMap.clear();
        boolean insidePackage = false;
        String version = "";
        String dependencyName = "";

        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(lockFilePath))) {
            String currLine;
            while ((currLine = bufferedReader.readLine()) != null) {
                //Check if it's the end of [package] section
                if (currLine.isEmpty() && insidePackage) {
                    //enter dependency name and version to map and zero out all values
                    insidePackage = false;
                    // putIfAbsent keeps the first version seen when the same name appears in more
                    // than one block.
                    depInfoMap.putIfAbsent(dependencyName, version);
                    version = "";
                    dependencyName = "";
                }
                //if it is metadata/packages dependencies section we don't want to check it
                currLine = currLine.trim();
                // These sections also contain "key = value" lines, so capture is switched off to
                // keep their keys out of the name and version.
                if (currLine.startsWith(PACKAGE_DEP) || currLine.startsWith(METADATA)) {
                    insidePackage = false;
                    continue;
                }
                //check if it's package header if we are not inside a package yet
                if (currLine.equals(PACKAGE)) {
                    insidePackage = true;
                    continue;
                }
                //if we are in a package let's look for name and version; a line with no '=' (such
                // as the ']' that closes a multi-line 'files = [' array) holds neither
                if (insidePackage && currLine.indexOf('=') > 0) {
                    // The value runs from just after the first quote to the last character
                    // exclusive, so 'version = "2.31.0"' gives 2.31.0; keys other than name and
                    // version are ignored.
                    String value = currLine.substring(currLine.indexOf('"') + 1, currLine.length() - 1);
                    switch (currLine.substring(INDEX_ZERO, currLine.indexOf('=')).trim()) {
                        case NAME:
                            dependencyName = value;
                            break;
                        case VERSION:
                            version = value;
                            break;
                    }
                }

            }
        } catch (IOException e) {
            // On a read error the map keeps whatever pairs were stored before it.
            logger.warn("Error {}: parsing poetry.lock file", e.getMessage());
        }
    }
}
