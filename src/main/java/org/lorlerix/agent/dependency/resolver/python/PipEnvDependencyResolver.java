/*
 * Resolves Python dependencies for a project managed by pipenv, given the path of its Pipfile.
 * collectDependencies sets the project folder that every pipenv command runs in, then
 * runPipEnvAlgorithm drives the work. It optionally runs an install pre-step, parses the Pipfile
 * as TOML and the indented text of `pipenv graph` into a tree, writes `pipenv lock -r` output to a
 * temporary requirements.txt and downloads those packages with pip inside the pipenv environment.
 * It then reads the downloaded files back as flat DependencyInfo entries. When both the Pipfile
 * and the graph parse, it rebuilds a hierarchy from the direct dependencies and the graph's
 * parent/child map, matching each graph package to a downloaded file; otherwise it returns the
 * flat list.
 */
package org.lorlerix.agent.dependency.resolver.python;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.toml.TomlFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.python.model.GraphObj;
import org.lorlerix.agent.dependency.resolver.python.model.PipenvGraph;
import org.lorlerix.agent.dependency.resolver.python.model.PipenvGraphPackage;
import org.lorlerix.agent.dependency.resolver.python.model.Pipfile;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.logger.LoggerFactory;

@EnableRecommendation (prefix = "python")
@EnableDependencyResolver(enableFlags = "python.resolveDependencies", disableFlags = "quickMode")
public class PipEnvDependencyResolver extends AbstractPythonDependencyResolver {

    // Instance logger; several inherited error paths also go through quickModeLogger and
    // failErrorLevelHandler.
    private  final Logger logger = LoggerFactory.getLogger(PipEnvDependencyResolver.class);
    private static final String GRAPH ="graph";
    private static final String RUN = "run";
    private static final String DEV ="--dev";
    private static final String LOCK = "lock";
    private static final String DEV_ONLY ="--dev-only";
    private static final String NO_SUCH_OPTION = "no such option";
    private static final String INSTALLED ="installed: ";
    // These three flags and the inherited ignorePipEnvInstallErrors are set only by the map
    // constructor; the no-arg constructor leaves them at their defaults.
    private boolean runPreStep;
    private boolean installDevDeps;
    private boolean includeDevDeps;

    // Each value is cast straight to Boolean and unboxed into a primitive field, so each of these
    // keys (except the one for ignorePipEnvInstallErrors, whose field type is inherited) must be
    // present with a Boolean value or construction throws.
    public PipEnvDependencyResolver(Map<String, Object> properties) {
        super(properties);
        ignorePipEnvInstallErrors = (Boolean) properties.get("python.IgnorePipenvInstallErrors");
        runPreStep = (Boolean) properties.get("python.runPipenvPreStep");
        installDevDeps = (Boolean) properties.get("python.pipenvDevDependencies");
        includeDevDeps = (Boolean) properties.get("python.includePipenvDevDependencies");
    }

    public PipEnvDependencyResolver(){

    }

    // Entry point per Pipfile: it creates the packages temp folder, runs the whole algorithm on
    // the Pipfile's folder and flattens the single resulting project into its top-level
    // dependencies.
    @Override
    public Collection<DependencyInfo> collectDependenciesOfResolver(String bomFile) {
        FilesUtils filesUtils = new FilesUtils();
        tempDirPackages = filesUtils.createTmpFolder(true, TempFolders.UNIQUE_PYTHON_TEMP_FOLDER);
        // Backslashes are turned into '/' only to find the last separator; the replacement is one
        // character for one, so the index also fits the original string. For "C:\proj\Pipfile" the
        // index is 7 and the folder is "C:\proj". The path must contain a separator, because an
        // index of -1 makes substring throw.
        String currentTopLevelFolder = bomFile.substring(0, bomFile.replaceAll("\\\\","/").lastIndexOf("/"));
        Collection<AgentProjectInfo> projects = collectDependencies(currentTopLevelFolder);
        return projects.stream().flatMap(project -> project.getDependencies().stream()).collect(Collectors.toList());
    }

    // Runs `pipenv --version` in the given folder and reports success from the command result
    // alone; the first output line is only logged.
    @Override
    public boolean isPackageManagerInstalled(String rootDirectory) {
        Command cmd = new Command(rootDirectory, "pipenv", "--version");
        // The timeout is validationCommandTimeout multiplied by 60, in whatever unit
        // Command.setTimeout takes.
        cmd.setTimeout(validationCommandTimeout * 60L);
        boolean success = cmd.execute();
        List<String> pipEnv = cmd.getOutputLines();
        if (!pipEnv.isEmpty()) {
            String pipEnvVersion = pipEnv.get(0);
            logger.info("pipEnv -V result : {}", pipEnvVersion);
        }
        return success;
    }

    @Override
    public String getPackageManager() {
        return "pipenv";
    }

    @Override
    public Collection<String> getManifestFiles() {
        return Collections.singletonList("Pipfile");
    }

    @Override
    public String getDependencyTypeName() {
        return "pipenv".toUpperCase();
    }

    // Keeps only the inherited patterns that end with "Pipfile", so other Python manifests matched
    // by the parent class are not handed to this resolver.
    @Override
    public String[] getBomPattern() {
        String[] bomPattern = super.getBomPattern();
        return Arrays.stream(bomPattern).filter(patterns -> patterns.endsWith("Pipfile")).toArray(String[]::new);
    }

    @Override
    public String[] getDefaultBomPattern() {
        return new String[]{"**/*Pipfile"};
    }

    // Stops at the first Pipfile outside an excluded folder and turns resolution on only if no
    // value was already given, so an explicit user setting wins.
    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
        for (String file : filesSet) {
            if (!isExcludedTargetFolder(file)) {
                if(file.endsWith("Pipfile")){
                    logger.info("{} file/folder detected", file, "python.resolveDependencies", true);
                    params.putIfAbsent("python.resolveDependencies", true);
                    break;
                }
            }
        }
    }
    @Override
    public Collection<String> getRecommendationIncludes() {
        List<String> includes = new LinkedList<>();
        includes.add("**/*Pipfile");
        return includes;
    }

    // Resets the per-run GitHub dependency collections and sets topLevelFolder, which every
    // Command below uses as its working directory, so it must be assigned before
    // runPipEnvAlgorithm runs.
    private Collection<AgentProjectInfo> collectDependencies(String topLevelFolder){
        this.githubDependencies = new LinkedList<>();
        this.githubFileNames = new HashSet<>();
        this.topLevelFolder = topLevelFolder;
        // The editable-packages folder is created once and reused on later calls, unlike the
        // packages folder, which is created for each Pipfile.
        if(tempDirEditablePackages == null){
            tempDirEditablePackages = new FilesUtils().createTmpFolder(false, TempFolders.UNIQUE_PYTHON_TEMP_FOLDER);
        }
        List<DependencyInfo> dependencies = runPipEnvAlgorithm();
        List<String> preventCircularDependencies = new LinkedList<>();
        fixDependencyInfoIfMissing(dependencies, preventCircularDependencies);
        // EUA path lookup is best effort: any exception is logged at debug level and the
        // dependencies are still returned.
        if (isImpactAnalysisEnabled) {
            try {
                findEUAPathsForEachDependency(dependencies);
            } catch (Exception e) {
                logger.debug("Failed to find EUA paths");
            }
        }
        return getSingleProjectList(dependencies);
    }

    // Order matters: the optional pre-step installs the environment first, so that `pipenv graph`
    // and `pipenv lock -r` report what is actually installed. The requirements file must be
    // written before the download that reads it, and the downloaded folder must be scanned before
    // files can be matched to graph entries.
    private List<DependencyInfo> runPipEnvAlgorithm() {
        boolean parsingSucceeded = true;
        if(runPreStep){
            logger.info("Running PipEnv PreStep");
            runPreStep();
        }
        logger.info("Running dependency tree with 'pipenv graph'");
        Path pipFilePathTemp = Paths.get(topLevelFolder,"Pipfile");
        String pipfilePath = pipFilePathTemp.toString();
        Pipfile pipFile = parsePipFile(pipFilePathTemp.toFile());
        // A failed Pipfile parse does not stop the run; it only forces the flat result, which also
        // keeps getDirectDependencies from being called with a null Pipfile.
        if(pipFile == null){
            logger.warn("Parsing pipfile failed");
            parsingSucceeded = false;
        }
        List<DependencyInfo> dependencyTree = new LinkedList<>();
        // Fills dependencyTree as a side effect and returns the "name==version" strings of every
        // graph line, used later for one-by-one downloads.
        Set<String> dependencyNamesVersions = getPipenvGraph(dependencyTree);
        if(dependencyTree.isEmpty()){
            parsingSucceeded = false;
        }

        Set<String> lockRequirementsInput = getLockRequirements(includeDevDeps);
        String requirementsTempFile = createRequirementsTxtFile(lockRequirementsInput);
        // If the download throws, this is still the packages folder, with what was downloaded.
        String tempDirPackages = downloadDependencyBinaries(dependencyNamesVersions, lockRequirementsInput, requirementsTempFile);
        File binariesFolder = new File(tempDirPackages);

        List<DependencyInfo> flatDependencies = collectDependenciesFromFolder(binariesFolder, pipfilePath);
        List<DependencyInfo> dependencyTreeFinal = flatDependencies;
        // Hierarchy path: the graph tree is flattened into parent/child records, normalised into a
        // name-to-children map and enriched with file data, and the direct dependencies become the
        // roots of the final tree.
        if(parsingSucceeded){
            logger.debug("Parsing successful, creating hierarchy tree");
            Set<String> allDirectDeps = getDirectDependencies(pipFile, includeDevDeps, dependencyTree);
            List<PipenvGraph> pipenvDepsDot = convertDependencyTreeToDot(dependencyTree);
            Map<String, Set<String>> dependencyToChildren = getDependencyToChildren(pipenvDepsDot);
            validateDirectsInEnv(allDirectDeps, dependencyToChildren);
            Map<String, DependencyInfo> allDependencyInfoFlat = enrichDependenciesPipEnv(pipenvDepsDot,flatDependencies);
            dependencyTreeFinal = DependencyInfoUtils.buildHierarchyTreeFull(allDirectDeps, dependencyToChildren, allDependencyInfoFlat);
        } else {
            failErrorLevelHandler.handleFailErrorLevel("Dependency tree resolution failed, code will return flat tree", logger, "error", isImpactAnalysisEnabled);
        }
        return dependencyTreeFinal;
    }

    // Flattens the nested DependencyInfo tree into one PipenvGraph record per node, each listing
    // only its immediate children.
    private List<PipenvGraph> convertDependencyTreeToDot(Collection<DependencyInfo> dependencyTree) {
        List<PipenvGraph> pipenvDepsDot = new LinkedList<>();
        convertDependencyTreeToDotRecursive(dependencyTree, pipenvDepsDot);
        return pipenvDepsDot;
    }

    // Depth first: a node's record is added before those of its children. A package that appears
    // under several parents yields several records, and later consumers keyed by name keep the
    // last one.
    private void convertDependencyTreeToDotRecursive(Collection<DependencyInfo> dependencyTree, List<PipenvGraph> pipenvDepsDot) {
        for (DependencyInfo dependencyInfo : dependencyTree) {
            PipenvGraph dependency = new PipenvGraph();
            dependency.getPackageInfo().setKey(dependencyInfo.getArtifactId());
            dependency.getPackageInfo().setVersion(dependencyInfo.getVersion());
            Collection<DependencyInfo> children = dependencyInfo.getChildren();
            for (DependencyInfo child : children) {
                PipenvGraphPackage packageInfoChild = new PipenvGraphPackage();
                packageInfoChild.setKey(child.getArtifactId());
                packageInfoChild.setVersion(child.getVersion());
                dependency.getDependencies().add(packageInfoChild);
            }
            pipenvDepsDot.add(dependency);
            convertDependencyTreeToDotRecursive(children, pipenvDepsDot);
        }
    }

    // The exclusion sets hold raw Pipfile keys, so they are normalised like the graph names before
    // the check.
    private Set<String> getExtraDeps(List<DependencyInfo> dependencyTree, Set<String> prodDirects, Set<String> devDirects) {
        // Result: every top-level graph package whose normalised name is not declared in either
        // Pipfile section. Dev keys are always excluded, so dev packages are not added back as
        // roots when dev dependencies are turned off.
        Set<String> directs = Stream.concat(prodDirects.stream(), devDirects.stream()).map(this::reFormatPipArtifact).collect(Collectors.toSet());
        return dependencyTree.stream().map(dep -> reFormatPipArtifact(dep.getArtifactId())).filter(dep -> !directs.contains(dep)).collect(Collectors.toSet());
    }

    // Only warns: a direct dependency missing from the graph stays in the direct set and is left
    // to buildHierarchyTreeFull.
    private void validateDirectsInEnv(Set<String> allDirectDeps, Map<String, Set<String>> dependencyToChildren) {
        List<String> directsNotFoundInEnv = allDirectDeps.stream().filter(dep -> !dependencyToChildren.containsKey(dep)).collect(Collectors.toList());
        if(!directsNotFoundInEnv.isEmpty()){
            logger.warn("Detected direct dependencies that are not installed '{}'", StringUtils.join(directsNotFoundInEnv,", "));
        }
    }

    // Any exception from the download is logged and passed to the fail-level handler; the packages
    // folder is still returned, so scanning continues with whatever was downloaded.
    private String downloadDependencyBinaries(Set<String> dependencyNamesVersions, Set<String> lockRequirementsInput, String requirementsTempFile) {
        String tempDirPackages = this.tempDirPackages;
        try {
            logger.info("downloading packages from temporary requirements.txt file");
            tempDirPackages = downloadDependencies(dependencyNamesVersions, lockRequirementsInput, requirementsTempFile);
        } catch (Exception e){
            String errorMsg = "downloading dependencies failed, ";
            logger.debug("{} ", errorMsg, e);
            failErrorLevelHandler.handleFailErrorLevel(errorMsg + e.getMessage(), logger, "error", isImpactAnalysisEnabled);
        }
        return tempDirPackages;
    }

    // Returns an empty set and leaves dependencyTree empty when the command prints nothing, which
    // makes the caller fall back to the flat result.
    private Set<String> getPipenvGraph(List<DependencyInfo> dependencyTree) {
        Set<String> dependencyNamesVersions = new HashSet<>();

        List<String> lines = runCmdReturnLines( Arrays.asList("pipenv", GRAPH));

        if(!CollectionUtils.isEmpty(lines)){
            logger.info("Parsing dependency tree");
            dependencyNamesVersions = parsePipEnvGraph(lines, dependencyTree);
        }
        return dependencyNamesVersions;
    }

    // Each line is parsed into a GraphObj with an indentation depth, then a stack turns the depths
    // into a tree. Lines with neither "==" nor "installed: " are skipped as non-package output.
    private Set<String> parsePipEnvGraph(List<String> lines, List<DependencyInfo> dependencies) {
        List<GraphObj> graphObjectInfos = new LinkedList<>();
        Set<String> dependencyLines = new HashSet<>();
        for (String line : lines) {
            if (!line.contains("==") && !line.contains(INSTALLED)) {
                continue;
            }
            String artifactId;
            String version;
            // A top-level line looks like "requests==2.28.1" and splits into name and version.
            // Anything else is read as a child line such as "  - idna [required: >=2.5, installed:
            // 3.4]": the name runs from two characters after the first '-' up to the character
            // before '[' ("idna"), and the version runs from after the last space up to ']'
            // ("3.4").
            if (!line.startsWith(" ") && line.contains("==")) {
                String[] artifactVersion = line.split("==");
                artifactId = artifactVersion[0];
                version = artifactVersion[1];
            } else {
                artifactId = line.substring(line.indexOf("-") + 2, line.indexOf('[') -1);
                version = line.substring(line.lastIndexOf(" ") + 1, line.indexOf(']'));

            }

            if ("?".equals(version)) {
                version = "0.0.0.0";
                logger.warn("Couldn't identify version from '{}' to {} package. Please check 'pipenv graph' command. Dependency will pop up with '0.0.0.0' as version", line, artifactId);
            }

            // Depth is the number of characters before the first '-': two for the example child
            // line above. Top-level lines get 0.
            String indentation = "";
            if(line.startsWith(" ")){
                indentation = line.contains("-") ? line.substring(0, line.indexOf("-")) : "";
            }
            graphObjectInfos.add(new GraphObj(artifactId,version,indentation.length()));
            dependencyLines.add(artifactId + "==" + version);
        }

        List<GraphObj> graphObjList = new LinkedList<>();
        Deque<GraphObj> dependencyStack = new LinkedList<>();
        // A depth-0 entry starts a new root and resets the stack; deeper entries are attached by
        // attachToParent. Entries with a null name or version are dropped.
        graphObjectInfos.forEach(graphObj -> {
            if (graphObj.getArtifactId() != null && graphObj.getVersion() != null) {
                if (0 == graphObj.getIndentation()) {
                    dependencyStack.clear();
                    dependencyStack.push(graphObj);
                    graphObjList.add(graphObj);
                } else {
                    attachToParent(dependencyStack, graphObj);
                }
            }
        });

        convertGraphObjToDependencies(graphObjList, dependencies);

        return dependencyLines;
    }

    // Copies the GraphObj forest into DependencyInfo objects with a null group id, one root per
    // top-level graph line, appended to the caller's list.
    private void convertGraphObjToDependencies(List<GraphObj> graphObjList, List<DependencyInfo> dependencies) {
        for (GraphObj graphObj : graphObjList) {
            DependencyInfo dependency = new DependencyInfo(null, graphObj.getArtifactId(), graphObj.getVersion());
            dependencies.add(dependency);
            getChildrenOfDependency(graphObj.getChildren(), dependency);
        }
    }


    private void getChildrenOfDependency(List<GraphObj> graphObjList, DependencyInfo dependencyFather) {
        for (GraphObj graphObj : graphObjList) {
            DependencyInfo dependency = new DependencyInfo(null, graphObj.getArtifactId(), graphObj.getVersion());
            dependencyFather.getChildren().add(dependency);
            getChildrenOfDependency(graphObj.getChildren(), dependency);
        }
    }

    // Pops the stack until its top is shallower than graphObj and then makes graphObj that node's
    // child and the new top. Example: after depths 0, 2, 4, an entry at depth 2 pops the depth-4
    // and depth-2 entries and becomes a child of the root. If the stack empties, the entry is
    // dropped.
    private void attachToParent(Deque<GraphObj> dependencyStack, GraphObj graphObj) {
        GraphObj peekedDependency = dependencyStack.peek();
        if (peekedDependency != null) {
            if (graphObj.getIndentation() > peekedDependency.getIndentation()) {
                peekedDependency.getChildren().add(graphObj);
                dependencyStack.push(graphObj);
            }
            else {
                dependencyStack.pop();
                attachToParent(dependencyStack,graphObj);
            }
        }
    }

    // The file always sits in the packages temp folder as requirements.txt. Its path is returned
    // even when it was not written, and the download step then reports the failure.
    private String createRequirementsTxtFile(Set<String> lockRequirementsInput) {
        logger.debug("createRequirementsTxtFile - Start");
        String requirementsTempFile = Paths.get(tempDirPackages, "requirements.txt").toString();
        File requirementsTxtFile = writeRequirementsToFile(requirementsTempFile, lockRequirementsInput);
        // The file is missing when there were no lock lines or the write failed; this is passed to
        // the fail-level handler but does not stop the run.
        if(!requirementsTxtFile.exists()) {
            logger.error("python.resolveDependencies = true, but resolving pipenv graph, pipfile.lock dependencies failed");
            failErrorLevelHandler.handleFailErrorLevel("", logger, "error", isImpactAnalysisEnabled);
        }
        logger.debug("createRequirementsTxtFile - End");
        return requirementsTempFile;
    }

    // Writes each requirement on its own line in set order. An empty set writes nothing and
    // returns the File unchanged, so a file left there earlier would still exist.
    private File writeRequirementsToFile(String requirementsTempFile, Set<String> linesToPrintToRequirementsTxt) {
        File file = new File(requirementsTempFile);
        logger.debug("dependencies are converted from pipfile.lock to requirements.txt format");

        if (!linesToPrintToRequirementsTxt.isEmpty()) {
            logger.debug("Creating requirements.txt temporary file");
            try (FileWriter fw = new FileWriter(file)) {
                for (String dependencyNamesVersion : linesToPrintToRequirementsTxt) {
                    fw.write(dependencyNamesVersion + "\n");
                }
            } catch (IOException e) {
                logger.warn("Cannot create a file to write in temp folder {}", e.getMessage());
                logger.debug("Cannot create a file to write in temp folder, Error: ", e);
            }
        }
        return file;
    }

    // Keys and children are both normalised with reFormatPipArtifact so they match the normalised
    // direct dependency names. A package recorded twice keeps the children of its last record.
    private Map<String, Set<String>> getDependencyToChildren(List<PipenvGraph> pipenvDeps) {
        logger.debug("getDependencyToChildren - Start");
        Map<String, Set<String>> result = new HashMap<>();
        for (PipenvGraph pipenvDep : pipenvDeps) {
            PipenvGraphPackage packageInfo = pipenvDep.getPackageInfo();
            String name = reFormatPipArtifact(packageInfo.getKey());
            List<PipenvGraphPackage> children = pipenvDep.getDependencies();
            Set<String> childrenOfPackage = children.stream().map(child -> reFormatPipArtifact(child.getKey())).collect(Collectors.toSet());
            result.put(name, childrenOfPackage);
        }
        logger.debug("getDependencyToChildren - End");
        return result;
    }


    // The roots are the normalised Pipfile [packages] keys, plus [dev-packages] keys when
    // requested, plus top-level graph packages not declared in the Pipfile. A TreeSet keeps them
    // sorted and free of duplicates.
    private Set<String> getDirectDependencies(Pipfile pipFile, boolean includeDevDependencies, List<DependencyInfo> dependencyTree){
        logger.debug("getDirectDependencies - Start");
        Map<String, Object> directPackages = pipFile.getPackages();
        Map<String, Object> directDevPackages = pipFile.getDevPackages();
        Set<String> allDirectDeps = new HashSet<>(directPackages.keySet());
        if (includeDevDependencies) {
            allDirectDeps.addAll(directDevPackages.keySet());
        }
        logger.debug("getDirectDependencies - End");
        Set<String> result = new TreeSet<>();
        for (String dep : allDirectDeps) {
            // Handle invalid lines in Pipfile that start and end with '"'
            if(dep.startsWith("\"") && dep.endsWith("\"")){
                dep = dep.substring(1, dep.length() -1);
            }
            result.add(reFormatPipArtifact(dep));
        }
        // Graph roots that no Pipfile entry names are still reached this way, so installed
        // packages outside the Pipfile are not lost from the tree.
        result.addAll(getExtraDeps(dependencyTree, directPackages.keySet(), directDevPackages.keySet()));
        return result;
    }

    // Returns null both for a null file and for a JSON read failure, so callers must check for
    // null.
    private List<PipenvGraph> parseJsonFilePipenvDeps(File pipenvGraphJsonFile) {
        List<PipenvGraph> result = null;
        if (pipenvGraphJsonFile != null) {
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                result = objectMapper.readValue(pipenvGraphJsonFile, new TypeReference<List<PipenvGraph>>() {});
            } catch (IOException e) {
                logger.warn("getPipenvGraph - {}", e.getMessage());
                logger.debug("getPipenvGraph", e);
            }
        } else {
            logger.warn("getPipenvGraph - output file is null");
        }
        return result;
    }

    // Jackson with the TOML format maps the Pipfile onto the Pipfile model; any exception,
    // including a missing file, yields null.
    private Pipfile parsePipFile(File pipfilePath) {
        Pipfile result = null;
        try {
            logger.debug("parsePipFile - parsing pipfile: {}", pipfilePath.getAbsolutePath());
            ObjectMapper mapper = new ObjectMapper(new TomlFactory());
            result  = mapper.readValue(pipfilePath,Pipfile.class);
        } catch (Exception e) {
            logger.warn("parsePipFile - failed to parse pipfile: ", e);
        }
        return result;
    }

    // Combines dev and prod `pipenv lock -r` lines when dev dependencies are included, otherwise
    // returns the prod lines only. The dev command runs before the branch, so it runs in both
    // cases.
    private Set<String> getLockRequirements(boolean includeDevDependencies) {
        logger.debug("getLockRequirements - Start");
        Set<String> lockRequirements = new HashSet<>();
        Set<String> lockRequirementsDev = getLockRequirementsDev();
        List<String> cmdArgs = Arrays.asList("pipenv", LOCK, "-r");
        List<String> lockRequirementsProdTemp = runCmdReturnLines(cmdArgs);
        Set<String> lockRequirementsProd = new HashSet<>(lockRequirementsProdTemp);
        if(includeDevDependencies){
            lockRequirements.addAll(lockRequirementsDev);
            lockRequirements.addAll(lockRequirementsProd);
        }
        else {
            lockRequirements = lockRequirementsProd;
        }
        logger.debug("getLockRequirements - End");
        return lockRequirements;
    }

    // Tries the `--dev-only` flag first. Only if that fails with an error line containing "no such
    // option" does it retry with `--dev`; any other failure gives an empty set.
    private Set<String> getLockRequirementsDev() {
        Command cmdDevNew = new Command(topLevelFolder, "pipenv", LOCK, "-r", DEV_ONLY);
        boolean success = cmdDevNew.execute();
        Set<String> lockRequirementsDev = new HashSet<>();
        if(!success){
            List<String> errorOutputLines = cmdDevNew.getErrorOutputLines();
            Optional<String> lineFound = errorOutputLines.stream().filter(line -> line.contains(NO_SUCH_OPTION)).findFirst();
            if(lineFound.isPresent()){
                List<String> cmdArgs = new LinkedList<>(Arrays.asList("pipenv", LOCK, "-r",DEV));
                List<String> lockRequirementsDevList  = runCmdReturnLines(cmdArgs);
                lockRequirementsDev = new HashSet<>(lockRequirementsDevList);
            }
        }
        else {
            lockRequirementsDev = new HashSet<>(cmdDevNew.getOutputLines());
        }
        return lockRequirementsDev;
    }

    // A failed command is logged, but its output lines are still returned, so callers only see an
    // empty or partial list.
    private List<String> runCmdReturnLines(List<String> cmdArgs) {
        Command cmd = new Command(topLevelFolder, cmdArgs);
        boolean success = cmd.execute();
        if(!success){
            quickModeLogger.error("Error occurred while running command '{}' in {} ", StringUtils.join(cmdArgs," "), topLevelFolder);
        }
        return  cmd.getOutputLines();
    }



    // Builds one DependencyInfo per graph record, keyed by normalised name, and takes filename and
    // checksums from the downloaded file whose normalised group id equals that name. Records with
    // no exact match get inherited extra SHA-1 enrichment and are queued with candidate files for
    // fallBackForFilesNotMatched.
    private Map<String, DependencyInfo> enrichDependenciesPipEnv(List<PipenvGraph> pipenvDeps, List<DependencyInfo> flatDependencies) {
        logger.debug("enrichDependenciesPipEnv - Start");
        Map<String, DependencyInfo> allDependencyInfoFlat = new HashMap<>();
        if(pipenvDeps.isEmpty()){
            return allDependencyInfoFlat;
        }

        // Reverse key order makes the fallback visit unmatched names in descending order, which
        // decides which name claims a file first when several could.
        Map<String, List<DependencyInfo>> possibleMatches = new TreeMap<>(Collections.reverseOrder());

        // Collectors.toMap throws IllegalStateException if two downloaded files normalise to the
        // same group id.
        Map<String, DependencyInfo> depNameToFile = flatDependencies.stream().collect(Collectors.toMap(dep -> reFormatPipArtifact(dep.getGroupId()), dep -> dep));
        for (PipenvGraph depPackage : pipenvDeps) {
            DependencyInfo dependencyInfo = new DependencyInfo();

            dependencyInfo.setArtifactId(depPackage.getPackageInfo().getKey());
            dependencyInfo.setVersion(depPackage.getPackageInfo().getVersion());

            String depName = reFormatPipArtifact(depPackage.getPackageInfo().getKey());
            DependencyInfo flatDependency = depNameToFile.get(depName);
            String artifactId = reFormatPipArtifact(dependencyInfo.getArtifactId());
            if(flatDependency != null) {
                fillDependencyInfoFromFile(flatDependency, dependencyInfo);
            }
            else {
                logger.debug("PipEnv Failed to match dependency file to name from graph for: {}-{}", dependencyInfo.getArtifactId(), dependencyInfo.getVersion());
                enrichAdditionalSha1(dependencyInfo);
                // Candidates are files whose normalised filename contains the normalised name; for
                // "six" that includes any file name with "six" inside it.
                List<DependencyInfo> possibleMatchList = depNameToFile.values().stream().filter(depFile -> reFormatPipArtifact(depFile.getFilename()).contains(depName)).collect(Collectors.toList());
                possibleMatches.put(artifactId, possibleMatchList);
            }
            // Every entry points at the project's Pipfile both as dependency file and as system
            // path.
            dependencyInfo.setDependencyFile(Paths.get(topLevelFolder,"Pipfile").toString());
            dependencyInfo.setDependencyType(DependencyType.PYTHON);
            dependencyInfo.setSystemPath(Paths.get(topLevelFolder,"Pipfile").toString());
            allDependencyInfoFlat.put(artifactId, dependencyInfo);
        }
        if(!possibleMatches.isEmpty()){
            fallBackForFilesNotMatched(allDependencyInfoFlat, possibleMatches);
        }
        logger.debug("enrichDependenciesPipEnv - End");
        return allDependencyInfoFlat;
    }

    // For each unmatched name, tries its candidates in descending artifact id order and gives it
    // the first one whose SHA-1 no entry in the map already has, so one file is not claimed twice.
    // If all candidates are taken, the entry keeps only what enrichAdditionalSha1 set.
    private void fallBackForFilesNotMatched(Map<String, DependencyInfo> allDependencyInfoFlat, Map<String, List<DependencyInfo>> possibleMatches) {
        for (Map.Entry<String, List<DependencyInfo>> nameToListOfPossibleMatches : possibleMatches.entrySet()) {
            String name = nameToListOfPossibleMatches.getKey();
            List<DependencyInfo> values = nameToListOfPossibleMatches.getValue().stream()
                    .sorted((dep1,dep2) -> dep2.getArtifactId().compareTo(dep1.getArtifactId()))
                    .collect(Collectors.toList());
            for (DependencyInfo file : values) {
                boolean isMatched = allDependencyInfoFlat.values().stream().anyMatch(dep -> (Objects.equals(file.getSha1(), dep.getSha1())));
                if(!isMatched) {
                    DependencyInfo dependencyInfo = allDependencyInfoFlat.get(name);
                    fillDependencyInfoFromFile(file, dependencyInfo);
                    logger.debug("PipEnv found match dependency file to name from graph for: {}-{}, file: {}", dependencyInfo.getArtifactId(), dependencyInfo.getVersion(), file.getFilename());
                    break;
                }
            }
        }
    }

    // The filename is always copied; SHA-1, extra SHA-1 and the extra checksum entry are copied
    // only when the file has a non-blank SHA-1.
    private void fillDependencyInfoFromFile(DependencyInfo sourceFile, DependencyInfo target){
        target.setFilename(sourceFile.getFilename());
        if(StringUtils.isNotBlank(sourceFile.getSha1())){
            target.setSha1(sourceFile.getSha1());
            target.setAdditionalSha1(sourceFile.getAdditionalSha1());
            target.addChecksum(ChecksumType.ADDITIONAL_SHA1, sourceFile.getAdditionalSha1());
        }
    }

    // Runs `pipenv install`, with `--dev` and `-i <index>` when configured. Empty output counts as
    // failure, and the same arguments are then retried with `pipenv run` prepended. Only a second
    // empty result reaches the fail-level handler under the "preStep" level.
    private void runPreStep(){
        List<String> commandParams = new LinkedList<>();
        commandParams.add("pipenv");
        commandParams.add("install");
        if(installDevDeps){
            commandParams.add(DEV);
        }
        if(StringUtils.isNotBlank(pythonIndexUrl)){
            commandParams.add("-i");
            commandParams.add(pythonIndexUrl);
        }
        List<String> pipenvInstallResult = processCommandWithLines(commandParams);
        if(pipenvInstallResult.isEmpty()){
            logger.warn("Retrying to run pre-step inside the environment, including pipenv run");
            commandParams.add(0, "pipenv");
            commandParams.add(1, RUN);
            List<String> pipenvRunInstallResult = processCommandWithLines(commandParams);
            if(pipenvRunInstallResult.isEmpty()){
                logger.warn("prestep run failed, please try to fix issue then run again, or run pipenv install manually");
                failErrorLevelHandler.handleFailErrorLevel("python.runPipenvPreStep = true, but the pre-step failed", logger, "preStep", isImpactAnalysisEnabled);
            }
        }
    }

    // Downloads everything in one pip call from the requirements file. On failure it either falls
    // back to one-by-one downloads (when install errors are ignored) or reports the error, and
    // either way returns the packages folder.
    private String downloadDependencies(Set<String> dependencyNamesVersions, Set<String> lockRequirementsTxt, String requirementsTempFile) {
        List<String> commandParams = createDownloadRequirementsCommand(requirementsTempFile);

        Command cmd = new Command(topLevelFolder, commandParams);
        boolean success = cmd.execute();
        if (!success) {
            logger.warn("Downloading python dependencies failed");
            if (ignorePipEnvInstallErrors) {
                logger.info("Failed to download all dependencies at once, Try to install dependencies one by one. It might take a few minutes.");
                pipenvRunPipDownloadOneByOne(dependencyNamesVersions, lockRequirementsTxt);
            } else {
                failErrorLevelHandler.handleFailErrorLevel("", logger, "error", isImpactAnalysisEnabled);
            }
        }
        return tempDirPackages;
    }

    // Downloads each "name==version" string from the graph separately, so one failing package does
    // not stop the others; failures are only logged.
    private void downloadUsingNamesVersionsWorkaround(Set<String> dependencyNamesVersions) {
        for (String dependencyNamesVersion : dependencyNamesVersions) {
            List<String> commandList = commandListPrefix(dependencyNamesVersion);
            Command cmd = new Command(topLevelFolder, commandList);
            boolean success = cmd.execute();
            if (!success) {
                logger.warn("pipenv run {} download {} failed to execute", pipPath, dependencyNamesVersion);
            }
        }
    }

    private List<String> createDownloadRequirementsCommand(String requirementsTempFile) {
        List<String> commandParams = new LinkedList<>();
        commandParams.addAll(Arrays.asList("pipenv", RUN));
        commandParams.addAll(pipPathSplittedToList);
        commandParams.addAll(Arrays.asList("download", "-r", requirementsTempFile, "-d", tempDirPackages));
        if(StringUtils.isNotBlank(pythonIndexUrl)){
            commandParams.add("-i");
            commandParams.add(pythonIndexUrl);
        }
        return commandParams;
    }

    // Prefers the lock requirement lines and falls back to the graph's name==version strings only
    // when there are no lock lines.
    private void pipenvRunPipDownloadOneByOne(Set<String> dependencyNamesVersions, Set<String> lockRequirementsTxt) {
        if(!lockRequirementsTxt.isEmpty()){
            logger.debug("downloading one by one using pipenv Lock --requirements");
            List<String> linesToRemove = new LinkedList<>();
            // Option lines are pulled out first and passed to every single download as extra
            // arguments, because a line such as "-i <url>" is not a package that pip can download
            // on its own.
            List<String> params = getParams(lockRequirementsTxt, linesToRemove);
            // Modifies the caller's set, so the lock requirements lose their option lines from
            // here on.
            lockRequirementsTxt.removeIf(linesToRemove::contains);
            downloadUsingLockRequirements(lockRequirementsTxt, params);
        } else if (dependencyNamesVersions != null && !dependencyNamesVersions.isEmpty()) {
            logger.debug("downloading one by one using dependency Names and Versions from pipenv graph");
            downloadUsingNamesVersionsWorkaround(dependencyNamesVersions);
        }
    }



    // An option line starts with '-' and has no "=="; when it contains a space, only its first two
    // space-separated tokens become arguments.
    private List<String> getParams(Set<String> lockRequirementsTxt, List<String> linesToRemove) {
        List<String> params = new LinkedList<>();
        for (String line : lockRequirementsTxt) {
            line =  line.trim();
            if(line.startsWith("-") && !line.contains("==")){
                if(line.contains(" ")){
                    String[] paramAndValue = line.split(" ");
                    params.add(paramAndValue[0]);
                    params.add(paramAndValue[1]);
                } else {
                    params.add(line);
                }
                linesToRemove.add(line);
            }
        }
        return params;
    }

    // Same one-at-a-time download as the set version, but it builds "name==version" from each
    // graph record's key and version.
    private void downloadUsingNamesVersionsWorkaround(List<PipenvGraph> pipenvDeps) {
        for (PipenvGraph dep : pipenvDeps) {
            PipenvGraphPackage packageInfo = dep.getPackageInfo();
            String name = packageInfo.getKey();
            String version = packageInfo.getVersion();
            List<String> params = commandListPrefix(name + "==" + version);
            Command cmd = new Command(topLevelFolder, params);
            boolean success = cmd.execute();
            if(!success){
                logger.warn("pipenv run {} download {} failed to execute", pipPath, dep);
            }
        }
    }

    // With output reading turned off, the command's output is left in a file, whose File is
    // returned; the command result itself is ignored.
    private File getPipenvGraphOutputFile() {
        Command cmd = new Command(topLevelFolder, "pipenv", GRAPH,"--json");
        cmd.setReadOutput(false);
        cmd.execute();
        return cmd.getOutputFile();
    }


    // Same as getPipenvGraphOutputFile but with `--json-tree`, which prints nested records.
    private File getPipenvGraphOutputFileTree() {
        Command cmd = new Command(topLevelFolder, "pipenv", GRAPH,"--json-tree");
        cmd.setReadOutput(false);
        cmd.execute();
        return cmd.getOutputFile();
    }


    // One pip download per requirement line, each followed by the extracted option arguments;
    // failures are logged and the loop goes on.
    private void downloadUsingLockRequirements(Set<String> lockRequirementsTxt, List<String> params) {
        for (String line : lockRequirementsTxt) {
            List<String> commandList = commandListPrefix(line);
            if (!params.isEmpty()) {
                commandList.addAll(params);
            }
            Command cmd = new Command(topLevelFolder, commandList);
            boolean success = cmd.execute();
            if (!success) {
                logger.warn("pipenv run {} download {} failed to execute", pipPath, line);
            }
        }
    }

    // Builds a fresh list each time, `pipenv run <pip path tokens> download <dep> -d <packages
    // folder>` plus `-i <index>` when set, so callers can append to it safely.
    private List<String> commandListPrefix(String dep) {
        List<String> commands = new LinkedList<>();
        commands.addAll(Arrays.asList("pipenv", RUN));
        commands.addAll(pipPathSplittedToList);
        commands.addAll(Arrays.asList("download", dep, "-d", tempDirPackages));
        if(StringUtils.isNotBlank(pythonIndexUrl)){
            commands.add("-i");
            commands.add(pythonIndexUrl);
        }
        return commands;
    }

}
