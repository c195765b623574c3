package unnamed;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

public class PythonDependencyAnalyzer extends AbstractGraphAnalyzer {

    private final ViaLogger logger = ViaLogger.getInstance();

    /**
     * Leading segments that findElementFile drops, compared after lowercasing, when a full element
     * name finds no file: "src.pkg.f" and "Lib.pkg.f" are both retried as "pkg.f".
     */
    private static final List<String> sourceDirNames = Lists.newArrayList("src", "lib");

    /**
     * Maps each module name to the absolute path of every module of the filtered dependencies,
     * rebuilt on each findSourceFiles call. When two dependencies share a module name, the one
     * iterated later overwrites the earlier path.
     */
    private Map<String, String> sitePackagePaths;
    /**
     * JSON dump of sitePackagePaths, written into the project's sibling "out" directory and passed
     * to the dot exporter as its site-packages input.
     */
    private String sitePackagesJsonPath;

    /**
     * The parser's Python executable is set from configuration before any file is parsed. The cast
     * requires AnalysisParser to return a PythonParser for Language.Python, or a
     * ClassCastException is thrown here.
     */
    public PythonDependencyAnalyzer(EffectiveUsageOptions options) {
        super(options);
        preciseAnalyzer = new VulnerabilityScanner();
        parser = AnalysisParser.getParser(Language.Python);
        ((PythonParser) parser).pythonPath = getPythonPath();
        getPipPath();
    }

    /**
     * Matches any os.name containing "win" regardless of case, which selects install.bat and the
     * venv "Scripts" layout instead of install.sh and "bin" in findSourceFiles.
     */
    private static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    private static String defaultPython() {
        return HierarchyFactory.pickByPlatform("python", "python3");
    }

    /**
     * The "python.path" option overrides the platform default. The same value configures the
     * parser and is passed to both the install and export scripts.
     */
    private String getPythonPath() {
        return this.config.getOption("python.path").orElse(defaultPython());
    }

    /**
     * The "python.pipPath" option overrides the platform default, and findSourceFiles passes the
     * result to the install script.
     */
    private String getPipPath() {
        return this.config.getOption("python.pipPath").orElse(defaultPip());
    }

    private static String defaultPip() {
        return HierarchyFactory.pickByPlatform("pip", "pip3");
    }
    @Override
    public final Map<Path, String> deduplicate(Collection<DependencyInfo> filteredDepInfos) {
        Map<Path, String> map = new HashMap<>();
        filteredDepInfos.forEach(dep -> {
            HierarchyFactory.getModuleMap(dep).entrySet().forEach(module -> {
                if (StringUtils.isNotBlank(module.getValue())) {
                    if (getArtifactKey(dep).contains(".")) {
                        String baseDir = getArtifactKey(dep).split("\\.")[0];
                        Path parentDirPath = Paths.get(module.getValue());
                        Path modulePath = Paths.get(parentDirPath.toAbsolutePath().toFile().toString().replace(baseDir, ""), getArtifactKey(dep).replace(".", File.separator));
                        map.put(modulePath, dep.getSha1());
                    } else {
                        map.put(Paths.get(module.getValue()).toAbsolutePath(), dep.getSha1());
                    }
                }
            });
        });
        return map;
    }

    /**
     * Uses the first key that the dependency's module map iterator yields, so with several modules
     * the result depends on that map's iteration order. An empty map falls back to
     * HierarchyFactory's default module.
     */
    private static String getArtifactKey(DependencyInfo dep) {
        String result;
        Map<String, String> moduleMap = HierarchyFactory.getModuleMap(dep);
        if (moduleMap.size() > 0) {
            result  = moduleMap.keySet().iterator().next();
        } else {
            result = HierarchyFactory.getDefaultModule(dep);
        }
        return result;
    }

    @Override
    public final String getAppFileType() {return "pip-requirements";}
    @Override
    public final boolean isAppPathCheckEnabled() {
        return false;
    }

    @Override
    public final boolean isIncluded(AnalysisVulnerabilityElements vulnerabilityElements, String vulnType, DependencyInfo dep) {
        boolean result = super.isIncluded(vulnerabilityElements, vulnType, dep);
        List<String> blankModules = new LinkedList<>();
        Map<String, String> moduleMap = HierarchyFactory.getModuleMap(dep);
        if(!moduleMap.isEmpty()) {
            for(Map.Entry<String, String> module : moduleMap.entrySet()) {
                if (StringUtils.isBlank(module.getValue())) {
                    blankModules.add(module.getKey());
                    reportEmptyDependency(dep,
                            "(artifactId:" + getArtifactKey(dep) + ", module: " + module.getKey() + ")",
                            dep.getSha1());
                }
            }
            // Removal happens after the loop has finished, because removing entries from a
            // standard map while iterating its entrySet would throw
            // ConcurrentModificationException.
            blankModules.forEach(module -> HierarchyFactory.getModuleMap(dep).remove(module));
        }
        return result;
    }

    @Override
    public final Path normalizePath(Path path) {
        return path.toFile().getParentFile().toPath();
    }

    @Override
    public final String getElementSeparator() {
        // Splits an encoded element into its file part and its remainder. The literal "@@@" in
        // filterElements, getElementFileName and locateElement must stay equal to this value.
        return "@@@";
    }

    @Override
    public final boolean isSupportedFileType(File file) {
        // Accepts manifests named by their suffix, any directory, any path that exists, and any
        // path that has an existing child named ".py".
        return file.getName().endsWith("requirements.txt") || file.getName().endsWith("setup.py")
                || file.isDirectory()
                || Paths.get(file.getPath()).toFile().exists()
                || Paths.get(file.getPath(), ".py").toFile().exists();
    }

    @Override
    public final boolean acceptsElement(String manifest, DependencyInfo dependencyInfo, boolean isDebugMode) {
        // Every non-".so" manifest is accepted. For a ".so" manifest the ".py" test cannot hold,
        // so it is rejected as soon as any system path of the dependency is a directory.
        if (!manifest.endsWith(".so")) {
            return true;
        } else {
            for (String elementPath : getSystemPaths(dependencyInfo)) {
                File file = new File(elementPath);
                if ((manifest.endsWith(".py") && file.isFile()) || file.isDirectory()) {
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    @SneakyThrows
    public final Map<SourceFile, Set<String>> findSourceFiles(Collection<DependencyInfo> filteredDepInfos,
                                                             AnalysisVulnerabilityElements vulnerabilityElements,
                                                             String projectName,
                                                             File projectDir,
                                                             DotGraphStore dotGraphStore,
                                                             Map<Path, String> librarySourceMap) {
        logDotDirectoryFilling(projectDir);

        // Unpacks the bundled Python tools, keeping entries whose names contain "python_parser".
        // Only when the locator actually extracts does the path need the extra "python_parser"
        // level.
        this.appPath = this.reachabilityScanner.extract(
                this.config.pythonToolsDir, this.logger, Language.Python.toString(), "python", "../python/python",
                name -> name.contains("python_parser"));

        if (this.reachabilityScanner.locator.shouldExtract()) {
            this.appPath = this.appPath.resolve("python_parser");
        }

        // parseFile later runs the parser with this directory as its working directory.
        this.workingDirectory = this.appPath;

        // The output directory is a sibling "out" of the project directory. Both are created up
        // front because the install, JSON write and export steps below write into them.
        File outDir = Paths.get(projectDir.getCanonicalPath(), "../out").toFile().getCanonicalFile();
        projectDir.mkdirs();
        outDir.mkdirs();

        // The venv install runs only with reachability enabled. It counts as a success only when
        // the script exits 0 and the platform's activate script exists. A zero exit code without
        // that script still throws, and the exception includes the merged process output.
        if (this.reachabilityEnabled) {
            Path path = this.appPath;
            String pythonPath = this.getPythonPath();
            String pipPath = this.getPipPath();

            String pythonParserDir = path.toString();
            String[] installCommand;

            if (PythonDependencyAnalyzer.isWindows()) {
                installCommand = new String[]{Paths.get(pythonParserDir, "install.bat").toFile().getCanonicalPath(), pythonPath, pipPath};
            } else {
                installCommand = new String[]{"sh", "install.sh", pythonPath, pipPath};
            }

            ViaLogger.getInstance().log("Activate venv: " + pythonParserDir + " " + Arrays.toString(installCommand));
            MergedOutputProcessRunner runner = new MergedOutputProcessRunner(pythonParserDir, installCommand);

            int result = runner.run();

            boolean venvInstalled = false;
            Path activateScript = null;

            if (result == 0) {
                if (isWindows()) {
                    activateScript = Paths.get(pythonParserDir, "venv", "Scripts", "activate.bat");
                } else {
                    activateScript = Paths.get(pythonParserDir, "venv", "bin", "activate");
                }

                if (activateScript.toFile().exists()) {
                    venvInstalled = true;
                    ViaLogger.getInstance().log(String.format("Successfully installed venv in %s", pythonParserDir));
                }
            }

            if (!venvInstalled) {
                throw new RuntimeException(String.format(
                        "Failed to install venv. Exit code: %s. Process output: %s",
                        result, runner.output));
            }
        }

        // Resolves to a "data/imports.json" beside "out", which parseFile passes to the parser for
        // every library file.
        this.analysisTarget = Paths.get(outDir.getCanonicalPath(), "../data/imports.json").toString();

        this.sitePackagesJsonPath = Paths.get(
                outDir.getCanonicalPath(), "site_packages.json").toString();

        this.sitePackagePaths = new HashMap<String, String>();
        filteredDepInfos.forEach(dep -> {
            HierarchyFactory.getModuleMap(dep).forEach((n, p) ->
                    this.sitePackagePaths.put(n, new File(p).getAbsolutePath()));

        });

        // The pretty-printed module map is written before the export runs, because the exporter
        // reads it from sitePackagesJsonPath.
        try (Writer writer = new FileWriter(this.sitePackagesJsonPath)) {
            new GsonBuilder().setPrettyPrinting().create().toJson(this.sitePackagePaths, writer);
        }

        String exporterScriptPath = Paths.get(this.appPath.toString(), HierarchyFactory.pickByPlatform("export.bat", "export.sh")).toString();
        try {
            // The application root handed to the exporter is the parent directory of projectName,
            // taken as a file path.
            new PythonDotExporter(exporterScriptPath, this.getPythonPath(), ViaLogger.getInstance()::log)
                    .exportDot(new File(projectName).getParentFile().getCanonicalPath(), projectDir.getCanonicalPath(),
                            this.sitePackagesJsonPath, ViaLogger.INSTANCE::log);
        } catch (CommandFailedException commandFailure) {
            // Exit code 2 is an application file problem, logged as EUA270. Exit code 3 is a
            // dependency file problem, logged as EUA275. Code 3 lets the analysis go on. Any other
            // nonzero code throws. An exception carrying exit code 0 is ignored.
            int exitCode = commandFailure.exitCode;
            if (exitCode != 0) {
                if (exitCode == 2 || exitCode == 3) {
                    String baseMessage;
                    MessageCode messageCode;
                    if (exitCode == 2) {
                        messageCode = MessageCode.EUA270;
                        baseMessage = "application";
                    } else {
                        baseMessage = "dependency";
                        messageCode = MessageCode.EUA275;
                    }
                    String message = String.format("File not found / Syntax error in %s file", baseMessage);
                    this.logger.error(messageCode, "", message);
                }
                // exit code 3 (dependency file problem) is reported but not fatal
                if (exitCode != 3) {
                    throw new RuntimeException(String.format(
                            "Failed while extracting dots from project files.%nExit-code: %d%n \nMessage: %s\nErr output: %s",
                            exitCode, commandFailure.getMessage(), commandFailure.output));
                }
            }
        }
        logDotDirectoryDone(projectDir);
        // The source map is built before the elements are located, and the later step fills
        // reachableFiles and element records as side effects.
        Map<SourceFile, Set<String>> sourceFiles = collectSourceFiles(dotGraphStore, getBaseDirectory(), librarySourceMap);
        filterByElementsPairs(vulnerabilityElements, filteredDepInfos, librarySourceMap);
        return sourceFiles;
    }

    private void filterByElementsPairs(AnalysisVulnerabilityElements vulnerabilityElements, Collection<DependencyInfo> filteredDepInfos, Map<Path, String> librarySourceMap) {
        // For each vulnerability and its dependency, the library paths are the keys of
        // librarySourceMap whose SHA1 matches the vulnerability's SHA1, ignoring case, resolved to
        // real paths. With no paths, a non-Python artifact is marked FAILURE and a Python artifact
        // is passed over without a record. With paths, every element is located against all of
        // them.
        mapVulnerabilitiesToDependencies(vulnerabilityElements, filteredDepInfos).forEach((vuln, dep) -> {
            Set<Path> paths = new HashSet<>();
            String sha1 = vuln.getSha1();
            for (Map.Entry<Path, String> entry : librarySourceMap.entrySet()) {
                if (entry.getValue().equalsIgnoreCase(sha1)) {
                    paths.add(toRealPath(entry.getKey()));
                }
            }

            if (paths.isEmpty() && !HierarchyFactory.isPythonArtifact(dep)) {
                String vulnName = vuln.getVulnerability();
                VulnerabilityAnalyzer.putStatus(sha1, VulnerabilityAnalysisResult.Status.FAILURE, vulnName, getAnalysisResult());
                logger.error("Failed to locate library source files for elements of " + vulnName + ". Artifact: " + vuln.getArtifactId() + ", Artifact SHA1: " + sha1);
            }

            if (!paths.isEmpty()) {
                for (VulnerableElement element : vuln.getElements()) {
                    locateElement(vuln, vuln.getSha1(), paths, element);
                }
            }
        });
    }


    @Override
    public final Set<String> collectReachableNames(Map<SourceFile, Set<String>> sourceMap) {
        // Each source entry adds either itself, when it is a .py file, or those of its listed
        // names that resolve to existing files under it as a directory. Duplicate paths collapse
        // in the set.
        Set<String> files = new HashSet<>();
        for (SourceFile path : sourceMap.keySet()) {
            files.addAll(resolveSourceFiles(path, sourceMap.get(path)));
        }
        return files;
    }

    private static Set<String> resolveSourceFiles(SourceFile path, Set<String> files) {
        Set<String> resolvedFiles = new HashSet<>();
        if (path.getPath().toString().endsWith(".py")) {
            resolvedFiles.add(path.getPath().toString());
        } else {
            Path directory = path.getPath();
            for (String source : files) {
                File file = resolveFile(directory, source);
                if (file.exists()) {
                    resolvedFiles.add(file.toString());
                }
            }
        }
        return resolvedFiles;
    }

    /**
     * Returns the name as given when it exists. Otherwise it tries ever shorter suffixes under the
     * directory: "a/b/c.py" under "/lib" is tried as "/lib/a/b/c.py", then "/lib/b/c.py", then
     * "/lib/c.py". If none exist, the original file is returned, and resolveSourceFiles drops it
     * through its exists check.
     */
    private static File resolveFile(Path directory, String source) {
        File file = new File(source);

        if (!file.exists()) {
            // The backslash escapes the separator for the regex, so "/" and the Windows backslash
            // are each matched literally.
            String[] splittedPath = source.split("\\" + File.separator);

            // try ever shorter path suffixes relative to the given directory
            for (int i = 0; i < splittedPath.length; i++) {
                String str = StringUtils.join(splittedPath, File.separator, i, splittedPath.length);
                File candidate = new File(directory.toString() + File.separator + str);
                if (candidate.exists()) {
                    return candidate;
                }
            }
        }

        return file;
    }

    @Override
    public final int getParallelism() {
        return 5;
    }

    @Override
    public final boolean isDebugMode() {
        return false;
    }


    @Override
    public final boolean isValidAppFile(File path) {
        try {
            // Any exception from the file checks, such as a SecurityException, counts as invalid
            // instead of propagating.
            return path.exists() && (path.isDirectory() || path.getName().endsWith(".py"));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final Map<SourceFile, Set<String>> collectSourceFiles(DotGraphStore dotGraphStore, String repo, Map<Path, String> librarySourceMap) {
        // Delegates entirely to SourceFileCollector, with the repository base directory as the
        // root.
        return new SourceFileCollector().collect(repo, dotGraphStore, librarySourceMap);
    }

    @Override
    public final AnalysisVulnerabilityElements filterElements(Collection<DependencyInfo> filteredDepInfos,
                                                                           AnalysisVulnerabilityElements vulnerabilityElements,
                                                                           Set<String> librarySourceFiles, Set<String> sourcePyFiles) {
        // The same element filter serves both entry points, keyed on the given collection of .py
        // file paths.
        return filterByElements(vulnerabilityElements, sourcePyFiles, filteredDepInfos);
    }

    @Override
    public final AnalysisVulnerabilityElements filterByDependencies(Collection<DependencyInfo> filteredDepInfos,
                                                                            AnalysisVulnerabilityElements vulnerabilityElements,
                                                                            Collection<String> pyFiles) {
        return filterByElements(vulnerabilityElements, pyFiles, filteredDepInfos);
    }

    private AnalysisVulnerabilityElements filterByElements(AnalysisVulnerabilityElements vulnerabilityElements, Collection<String> pyFiles, Collection<DependencyInfo> filteredDepInfos) {
        // A vulnerability is kept only when its own SHA1 belongs to a filtered dependency and at
        // least one of its elements survives filtering. Survivors are grouped under the outer map
        // key they came from, and the result is a new object.
        final Map<String, List<DependencyInfo>> sha1Index = this.utils.groupBySha1(filteredDepInfos);
        final AnalysisVulnerabilityElements resultDepToSha1 = new AnalysisVulnerabilityElements();
        for (String sha1 : vulnerabilityElements.getSha1ToElements().keySet()) {
            for (AnalysisLibVulnerability source : vulnerabilityElements.getSha1ToElements().get(sha1)) {
                if (sha1Index.containsKey(source.getSha1())) {
                    AnalysisLibVulnerability filteredSource = filterElements(source, pyFiles);
                    if (filteredSource.getElements().size() > 0) {
                        if (!resultDepToSha1.getSha1ToElements().containsKey(sha1)) {
                            resultDepToSha1.getSha1ToElements().put(sha1, new HashSet<>());
                        }
                        resultDepToSha1.getSha1ToElements().get(sha1).add(filteredSource);
                    }
                }
            }
        }
        return resultDepToSha1;
    }

    /**
     * Builds a copy holding only the elements whose file part, meaning the text before "@@@" or
     * the whole name, appears exactly in pyFiles. For example,
     * "/site/pkg/mod.py@@@&&&Cls%%%pkg/mod" is kept when pyFiles contains "/site/pkg/mod.py".
     */
    private static AnalysisLibVulnerability filterElements(AnalysisLibVulnerability source, Collection<String> pyFiles) {
        AnalysisLibVulnerability filteredSource = new AnalysisLibVulnerability(
                source.getSha1(), source.getArtifactId(), source.getArtifactVersion());
        filteredSource.setVulnerabilityAndCheckAllowList(source.getVulnerability());
        for (VulnerableElement element : source.getElements()) {
            String elementName = element.getElement();
            if (elementName.contains("@@@")) {
                elementName = elementName.split("@@@")[0];
            }
            if (pyFiles.contains(elementName)) {
                filteredSource.addElement(element);
            }
        }
        return filteredSource;
    }

    @Override
    public final String stripLineNumber(String str) {
        if (str.contains(getElementSeparator())) {
            str = str.substring(0, str.indexOf(getElementSeparator()));
        }
        return str;
    }

    @Override
    public final GraphPathFinder<String> createTraceFinder() {
        final GraphPathFinder<String> pathFinder = new GraphPathFinder<>(entryToClasses::get);
        pathFinder.goalTest = (element, node) -> node.endsWith(element);
        return pathFinder;
    }

    /**
     * Each library path is searched separately. A path whose rule has a pattern is encoded, and
     * its file is added to reachableFiles. recordElement is called for every path, with a null
     * encoding when nothing was found. The element counts as located if at least one path yields a
     * file and, when a nested-type trail exists, resolves all of its types.
     */
    private void locateElement(AnalysisLibVulnerability vuln, final String sha1, Set<Path> paths, VulnerableElement element) {
        boolean matchFound = false;
        final String name = element.getElement();
        for (Path path : paths) {
            FileMatchRule rule = findElementFile(path, name);
            String encodedElement = null;
            if (rule.hasPattern) {
                // encoded as <file>@@@[&&&<nested types>]%%%<module path>
                encodedElement = rule.pattern + "@@@";
                if (rule.hasDirectory) {
                    encodedElement += "&&&" + rule.directory;
                }
                encodedElement += "%%%" + rule.suffix;
                String key = encodedElement.substring(0, encodedElement.indexOf(getElementSeparator()));
                reachableFiles.add(new File(key));
            }

            HierarchyFactory.recordElement(vuln, name, encodedElement);


            // A rule with a file is a match unless it carries a nonblank trail whose types were
            // not all found.
            if (rule.hasPattern && !(!StringUtils.isBlank(rule.directory) && !rule.hasDirectory)) {
                matchFound = true;
            }
        }

        if (!matchFound) {
            String vulnName = vuln.getVulnerability();
            resultMapper.updateNoElements(this.getAnalysisResult(), vuln);
            // The first path is searched again only to obtain a rule whose error description and
            // flags go into the bad-element record and the log message. paths is never empty here,
            // because the caller only calls this method with non-empty sets.
            FileMatchRule rule = findElementFile(paths.iterator().next(), name);
            this.addBadElementWithError(vuln, element, rule);
            String msg;
            String pathList = paths.stream().map(Path::toString).collect(Collectors.joining("; "));
            String elementName = element.getElement();
            if (rule.description == null) {
                msg = String.format("Couldn't find element %s of %s in its library source files [sha1: %s, library source files: %s]", elementName, vulnName, sha1, pathList);
            } else {
                msg = String.format("Couldn't find element %s of %s in its library source files [sha1: %s, library source files: %s] due to error in %s", elementName, vulnName, sha1, pathList, rule.description);
            }
            logger.log(msg);
        }
    }

    /**
     * Resolves symbolic links and relative parts. If the file does not exist or cannot be read,
     * toRealPath throws, the failure is logged, and the path is used unresolved.
     */
    private Path toRealPath(Path path) {
        try {
            return path.toRealPath();
        } catch (IOException e) {
            logger.error("Failed to resolve the real path of " + path, e);
            return path;
        }
    }

    /**
     * Tries progressively looser names until one rule has a file. First the full name. Then the
     * name without a leading "src" or "lib" segment. Then the name without the package segment
     * that the path itself ends with, keeping the full module path as the suffix. Last, for a
     * directory, the package's __init__.py in the parent.
     */
    private FileMatchRule findElementFile(final Path path, String name) {
        FileMatchRule rule = searchElement(name, path);
        if (!rule.hasPattern && StringUtils.isNotBlank(name)) {
            String elementName = name;
            String[] split = name.split("\\.", 2);
            if (sourceDirNames.contains(split[0].toLowerCase())) {
                elementName = split[1];
                rule = searchElement(elementName, path);
            }
            if (!rule.hasPattern) {
                String strippedName = stripPackagePrefix(elementName, path);
                if (!Strings.isNullOrEmpty(strippedName)) {
                    rule = searchElement(strippedName, path);
                    // The suffix is overwritten even when the stripped search fails. When it
                    // succeeds, getElementFileName later trims this longer module path back to the
                    // file found.
                    rule.suffix = dotsToSeparators(elementName);
                }
            }
            if (!rule.hasPattern && path.toFile().isDirectory()) {
                // A package's own elements are in its __init__.py: "pkg.f" under ".../pkg" is
                // searched as "pkg.__init__.f" under "...", and kept only when f is found there.
                FileMatchRule initRule = searchElement(elementName.replaceFirst("\\.", ".__init__."), path.getParent());
                if (initRule.hasDirectory) {
                    rule = initRule;
                }
            }
        }
        return rule;
    }

    /**
     * Returns the rest of the name when the path string ends with its first segment, e.g. path
     * "/site/requests" with "requests.api.get" gives "api.get". Otherwise it returns an empty
     * string, which findElementFile treats as no candidate.
     */
    private static String stripPackagePrefix(String name, final Path path) {
        String[] split = name.split("\\.", 2);
        if (split.length == 2 && path.toString().endsWith(split[0])) {
            return split[1];
        }
        return "";
    }

    @Override
    public final Set<String> getVulnerableClassNames(AnalysisLibVulnerability vuln) {
        Set<String> libraryFiles = new HashSet<>();
        for (VulnerableElement element : vuln.getElements()) {
            String elementFileName = getElementFileName(element);
            libraryFiles.add(elementFileName + ".py");
        }
        return libraryFiles;
    }

    /**
     * Takes the file part before the last "@@@" and the module path after the last "%%%", then
     * drops trailing directory levels until the file ends with "<module>.py". For example, file
     * "/site/requests/api.py" with module "requests/api/get" is trimmed to "requests/api". A name
     * without "%%%" is kept whole.
     */
    private static String getElementFileName(VulnerableElement element) {
        String filePath = null;
        String elementFilePath = element.getElement();
        if (elementFilePath.contains("@@@")) {
            filePath = elementFilePath.substring(0,
                    elementFilePath.lastIndexOf("@@@"));
        }

        if (elementFilePath.contains("%%%")) {
            String[] split = elementFilePath.split("%%%");
            if (split.length > 0) {
                elementFilePath = split[split.length - 1];
            }
        }
        if (StringUtils.isNotBlank(filePath)) {
            // Directory levels are trimmed from the module path until the file path ends with it
            // plus ".py". The result can become null, in which case getVulnerableClassNames adds
            // "null.py".
            while (StringUtils.isNotBlank(elementFilePath) && !filePath.endsWith(elementFilePath + ".py")) {
                elementFilePath = new File(elementFilePath).getParent();
            }
        }
        return elementFilePath;
    }

    /**
     * Walks up the dotted name until an existing file parses, collecting the dropped segments as a
     * trail. For example, "pkg.mod.Cls.meth" under directory "/site" tries "pkg/mod/Cls/meth.py"
     * and "pkg/mod/Cls.py", then parses "/site/pkg/mod.py" with trail "meth###Cls". It then
     * resolves Cls and meth in that order as nested types. A top-level name with no parsable file
     * ends the search with hasPattern false.
     */
    private FileMatchRule searchElement(String name, final Path path) {
        FileMatchRule rule = new FileMatchRule();
        StringBuilder directoryBuilder = createPathTrail(name);
        String pattern = dotsToSeparators(name);
        Optional<ARFile> fileAst = Optional.empty();

        rule.pattern = pattern;
        // walk up the module path until a parsable file is found
        while (!fileAst.isPresent()) {
            Path resolved = resolveModuleFile(path, rule.pattern);
            // An existing file that fails to parse does not end the search. The loop keeps
            // shrinking the pattern, and parseFile leaves its error flags and description on the
            // rule.
            if (Files.exists(resolved)) {
                rule.pattern = resolved.toString();
                fileAst = parseFile(rule);
            }
            if (fileAst.isPresent()) {
                rule.hasPattern = true;
                rule.suffix = pattern;
            } else if (isTopLevel(pattern)) {
                break;
            } else {
                // lastPathSegment and parentPath are read before pattern shrinks, so the trail
                // records exactly the segment being dropped.
                directoryBuilder.append("###").append(lastPathSegment(pattern));
                pattern = parentPath(pattern);
                rule.pattern = pattern;
            }
        }

        // A trail exists only when segments were dropped or the name had a ":" location. Otherwise
        // directory stays null.
        if (directoryBuilder.toString().contains("###")) {
            rule.directory = toTrailString(directoryBuilder);
        }
        fileAst.ifPresent(file -> {
            String directory = rule.directory;
            ARType current = file;
            boolean hasAllTypes = true;
            if (directory != null) {
                // The trail lists the innermost segment first, so it is reversed to descend from
                // the file's outermost type inward.
                String[] split = directory.split("###");
                ArrayUtils.reverse(split);
                int length = split.length;

                for (int i = 0; i < length; ++i) {
                    current = current.getAccessibleType(split[i]);
                    if (current == null) {
                        hasAllTypes = false;
                        break;
                    }
                }
            } else {
                // With no trail, the element names the file itself, so hasDirectory stays false.
                hasAllTypes = false;
            }

            rule.hasDirectory = hasAllTypes;
        });
        return rule;
    }

    /**
     * For a name such as "pkg.mod:Cls", the text after the first colon seeds the trail as
     * "###Cls", while dotsToSeparators keeps only "pkg.mod" for the file search. Text after a
     * second colon is ignored.
     */
    private static StringBuilder createPathTrail(String name) {
        StringBuilder directoryBuilder = new StringBuilder();
        if (name.contains(":")) {
            String[] parts = name.split(":");
            if (parts.length > 1) {
                String location = parts[1];
                directoryBuilder = new StringBuilder("###" + location);
            }
        }
        return directoryBuilder;
    }

    private static String toTrailString(StringBuilder directoryBuilder) {
        return directoryBuilder.toString().replaceFirst("###", "");
    }

    /**
     * Removes the last separator-delimited segment, e.g. "pkg/mod/Cls" becomes "pkg/mod".
     * searchElement calls it only after isTopLevel has returned false, so a separator is always
     * present.
     */
    private static String parentPath(String pattern) {
        return pattern.substring(0, pattern.lastIndexOf(File.separator));
    }

    private static String lastPathSegment(String pattern) {
        return pattern.substring(pattern.lastIndexOf(File.separator) + 1);
    }

    private static boolean isTopLevel(String pattern) {
        return !pattern.contains(File.separator);
    }

    /**
     * A syntax error sets matchesAll, while any other failure sets matchesNone. Both failures
     * record the cause's text as the rule's description, log an error, and return empty so that
     * searchElement keeps walking up.
     */
    private Optional<ARFile> parseFile(FileMatchRule rule) {
        ARFile ast;
        try {
            ast = AnalysisParser.getParser(Language.Python)
                    .parseFile(rule.pattern, analysisTarget, workingDirectory.toFile());
            return Optional.of(ast);
        } catch (SyntaxErrorException e) {
            rule.description = e.getCause().toString();
            rule.matchesAll = true;
            this.logger.error(MessageCode.EUA275, "", String.format("Syntax error in file %s", e.getMessage()));
        } catch (Exception e) {
            rule.matchesNone = true;
            rule.description = e.getCause().toString();
            this.logger.error("File parse failed. Cause:\n" + e.getCause().toString());
        }
        return Optional.empty();
    }

    /**
     * Drops everything from the first colon on, then turns dots into the platform separator, e.g.
     * "pkg.mod:Cls" becomes "pkg/mod" on Unix.
     */
    private static String dotsToSeparators(String pattern) {
        if (pattern.contains(":")) {
            pattern = pattern.split(":")[0];
        }
        return pattern.replace(".", File.separator);
    }

    /**
     * When the library path is itself a file, that file is the candidate for every pattern.
     * Otherwise the pattern is resolved as a .py file under the directory.
     */
    private static Path resolveModuleFile(final Path path, String pattern) {
        return path.toFile().isFile() ? path : Paths.get(path.toString(), pattern + ".py");
    }

    @Override
    public final ValuePair<GlobalAnalysisResult, Boolean> analyzeEntry(AnalysisLibVulnerability vuln, int vulnerabilityCount, float progressShare, String entry) {
        // The precise analyzer is initialised before every delegation, and this method adds
        // nothing to the result it returns.
        initPreciseAnalyzer();
        return preciseAnalyzer.analyze(vuln, vulnerabilityCount, progressShare, entry);
    }

    @Override
    public final void walkCallGraph(List<String> path, Map<String, Set<String>> graph, Set<String> firstBranches, Set<Set<String>> functions, Set<String> abstractMethods) {
        String lastElement = path.get(path.size() - 1);
        Set<String> visited = new HashSet<>();
        this.collectReachable(lastElement, graph, visited, false, null);
        // A random stub node gives all first branches one common target for the reverse search.
        // The stub edges stay in the caller's graph after this method returns.
        String stubKey = "STUB_" + new Random().nextInt(Integer.MAX_VALUE);
        firstBranches.forEach(b -> {
            graph.putIfAbsent(b, new HashSet<>());
            graph.get(b).add(stubKey);
        });
        Map<String, Set<String>> reverse = invertGraph(graph);
        Set<String> visitedReverse = new HashSet<>();
        this.collectReachable(stubKey, reverse, visitedReverse, true, visited);
        // The stub itself is not in the forward set, so the intersection leaves it out.
        functions.add(new HashSet<>(Sets.intersection(visited, visitedReverse)));
    }

    /**
     * Each edge u→v becomes v→u. Nodes without predecessors get no key, and collectReachable
     * treats missing keys as having no successors.
     */
    private static Map<String, Set<String>> invertGraph(Map<String, Set<String>> graph) {
        Map<String, Set<String>> reverse = new HashMap<>();
        for (String node : graph.keySet()) {
            for (String successor : graph.get(node)) {
                reverse.putIfAbsent(successor, new HashSet<>());
                reverse.get(successor).add(node);
            }
        }
        return reverse;
    }

    /**
     * A recursive depth-first search that adds every node it reaches to visited, including the
     * start key. Passing an already filled visited set stops the search at those nodes.
     */
    private void collectReachable(String key, Map<String, Set<String>> map, Set<String> visited, boolean restrictToAllowed, Set<String> allowed) {
        visited.add(key);
        Iterator successors = map.getOrDefault(key, Collections.emptySet()).iterator();

        while (successors.hasNext()) {
            String successor = (String) successors.next();
            // In forward mode (restrictToAllowed false), allowed is not read and may be null. In reverse
            // mode it must be non-null. The recursion depth grows with path length, so very deep
            // graphs can overflow the stack.
            if (!visited.contains(successor) && (!restrictToAllowed || allowed.contains(successor))) {
                this.collectReachable(successor, map, visited, restrictToAllowed, allowed);
            }
        }

    }

    @Override
    public final void recordEntryScopes(String sha1, Set<Set<String>> newGroups, AnalysisLibVulnerability vuln) {
        ensureEntry(sha1, vuln);
        // vulnerabilityEntries must already hold an entry for this vuln and sha1. ensureEntry runs
        // first, and a missing entry here would throw a NullPointerException.
        Set<Set<String>> existingGroups = vulnerabilityEntries.get(vuln).get(sha1);
        assert newGroups.size() == 1;
        Set<String> newGroup = newGroups.iterator().next();
        Set<String> matchingGroup = null;

        // merge into the first existing group that overlaps by at least 80%
        for (Set<String> existingGroup : existingGroups) {
            Sets.SetView<String> common = Sets.intersection(existingGroup, newGroup);
            if (0.8 * newGroup.size() <= common.size() || 0.8 * existingGroup.size() <= common.size()) {
                matchingGroup = existingGroup;
                break;
            }
        }

        if (matchingGroup != null) {
            matchingGroup.addAll(newGroup);
        } else {
            existingGroups.addAll(newGroups);
        }

        // The SHA1 is added to every group of this entry, so it also counts toward the overlap of
        // later merges.
        existingGroups.forEach(g -> g.add(sha1));
    }
}
