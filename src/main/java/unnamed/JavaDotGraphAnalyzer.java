package unnamed;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.lorlerix.agent.api.model.DependencyInfo;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * The Java analyzer: the application's own classes (taken out of its jar, war or ear, or its
 * classes folder) are exported with jdeps as DOT graphs of class dependencies, the rough analysis
 * walks them from the vulnerable classes back to the application's classes, and the precise
 * analysis builds the call graph of each such class (JavaCallGraphAnalyzer).
 */
public class JavaDotGraphAnalyzer extends AbstractGraphAnalyzer {
    private static final String DEFAULT_JDEPS = "jdeps";

    private final JavaCallGraphAnalyzer callGraphAnalyzer;

    public JavaDotGraphAnalyzer(EffectiveUsageOptions analysisOptions) {
        super(analysisOptions);
        callGraphAnalyzer = new JavaCallGraphAnalyzer(classInvocationTypes);
        preciseAnalyzer = callGraphAnalyzer;
    }

    /**
     * A folder is analysed as it is; an ear is merged into one folder of the classes of its wars
     * and jars; a jar or war keeps the classes that no library holds.
     */
    @Override
    public Path resolvePath(String appPathValue, Map<Path, String> pathToSha1, StringSet pathSet) {
        File app = new File(appPathValue);
        Path workDir = Paths.get(config.workingDir, "app");
        if (app.isDirectory()) {
            appPath = app.toPath();
        } else if (app.getName().toLowerCase().endsWith(".ear")) {
            appPath = new ApplicationClassMerger(app, workDir, pathSet).createOutputPath(pathToSha1);
        } else {
            appPath = new CompoundJarFilter(app, workDir, false, pathSet).createOutputPath(pathToSha1);
        }
        return appPath;
    }

    @Override
    protected Map<SourceFile, Set<String>> findSourceFiles(Collection<DependencyInfo> dependencyInfos, AnalysisVulnerabilityElements elements, String appPath, File baseDir, DotGraphStore options, Map<Path, String> pathToSha1) {
        String jdeps = config.jdepsExec != null ? config.jdepsExec : DEFAULT_JDEPS;
        JavaHomeCheck javaHomeCheck = new JavaHomeCheck(new SystemEnvironment());
        javaHomeCheck.configure(new HashMap<>(Map.of("appPath", config.appPath)));
        JdepsVersionCheck jdepsVersionCheck = new JdepsVersionCheck(jdeps);
        for (Check check : Arrays.asList(javaHomeCheck, jdepsVersionCheck)) {
            if (!check.validate()) {
                viaLogger.error("Java analysis check failed: " + check.getMessage());
                throw new IllegalStateException("Java analysis check failed: " + check.getMessage());
            }
        }

        String classPath = pathToSha1.keySet().stream().map(Path::toString).collect(Collectors.joining(File.pathSeparator));
        callGraphAnalyzer.libraryClassPath = classPath;
        callGraphAnalyzer.librariesBySha1 = pathToSha1.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getValue, entry -> entry.getKey().toFile(), (first, second) -> first));

        logDotDirectoryFilling(baseDir);
        new FallbackDotRunner(Arrays.asList(
                ClasspathDotRunner.create(jdeps, baseDir),
                new SymlinkClassPathResolver(jdeps, baseDir, jdepsVersionCheck.isJava9OrNewer()),
                new JDepsAnalyzer(jdeps, baseDir, jdepsVersionCheck.isJava9OrNewer())))
                .runDotExport(appPath, classPath);
        logDotDirectoryDone(baseDir);
        return collectSourceFiles(options, baseDir.getPath(), pathToSha1);
    }

    @Override
    protected Set<String> collectReachableNames(Map<SourceFile, Set<String>> sourceFiles) {
        return sourceFiles.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
    }

    /**
     * An element is a class name, with what follows a colon (a member) left out of the rough
     * analysis.
     */
    @Override
    protected String getElementSeparator() {
        return ":";
    }

    @Override
    protected ValuePair<GlobalAnalysisResult, Boolean> analyzeEntry(AnalysisLibVulnerability vulnerability, int vulnerabilityCount, float progressShare, String entry) {
        initPreciseAnalyzer();
        return preciseAnalyzer.analyze(vulnerability, vulnerabilityCount, progressShare, entry);
    }

    @Override
    protected String getAppFileType() {
        return "jar, war, ear or classes folder";
    }

    @Override
    public boolean isSupportedFileType(File file) {
        String name = file.getName().toLowerCase();
        return file.isDirectory() || (isNonEmptyFile(file) && (name.endsWith(".jar") || name.endsWith(".war") || name.endsWith(".ear")));
    }
}
