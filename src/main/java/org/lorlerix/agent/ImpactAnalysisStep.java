package org.lorlerix.agent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolution.IResolverEUA;
import org.lorlerix.agent.dependency.resolver.DependencyResolutionService;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;
import org.lorlerix.utils.eua.ViaLanguage;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.logger.LoggerFactory;

import DEMO.DemoServerProjInfo;
import lorlerix.analysis.server.ServerSender;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.vulnerabilities.EuaResult;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import unnamed.AnalysisException;
import unnamed.AnalysisLevel;
import unnamed.EffectiveUsageOptions;
import unnamed.CDotGraphAnalyzer;
import unnamed.DotNetAnalyzer;
import unnamed.EffectiveUsageAnalysis;
import unnamed.JavaDotGraphAnalyzer;
import unnamed.JsVulnerabilityAnalyzer;
import unnamed.PythonDependencyAnalyzer;
import unnamed.TempDirectories;

/**
 * The impact-analysis step of the start. With enableImpactAnalysis on, it runs the effective-usage
 * analysis of the scanned application's language (chosen by its appPath) with
 * prioritize(sender, dependencies, params), the params taken from the configuration. The sender
 * is the service, or a DemoServerProjInfo when viaDb names a local vulnerability db file. The
 * results land on the dependencies passed in, which are then sent.
 */
public final class ImpactAnalysisStep {
    public static final String ENABLE_IMPACT_ANALYSIS = "enableImpactAnalysis";
    /** a local vulnerability db file (DemoServerProjInfo's format) used instead of the service */
    public static final String LOCAL_DB = "viaDb";
    /** 1 (rough) to 4, as AnalysisLevel numbers them */
    public static final String LEVEL = "viaLevel";
    /** where the analysis writes its DOT and JSON files; its working folder when not set */
    public static final String OUTPUT_DIR = "viaOutputDir";
    /** C: the folder of the application's object files; the scanned folder when not set */
    public static final String OBJ_ROOT_FOLDER = "objRootFolder";
    /** the keys of the configuration handed to the analysis as its parameters */
    private static final String[] PARAMETERS = {"appPath", "viaDebug", "analyzeFrameworks", "analyzeFrameworksReference", "JDEPS_EXEC"};

    private static final Logger logger = LoggerFactory.getLogger(ImpactAnalysisStep.class);

    private ImpactAnalysisStep() {
    }

    /**
     * @return the coded issues of the analysis, or null when it is off or no language fits
     */
    public static EuaResult run(Map<String, Object> properties, List<String> scannedFolders, List<DependencyInfo> dependencies,
                                ServerSender<AnalysisVulnerabilityElements> service) throws AnalysisException {
        if (!isTrue(properties.get(ENABLE_IMPACT_ANALYSIS))) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        for (String key : PARAMETERS) {
            if (properties.get(key) != null) {
                params.put(key, String.valueOf(properties.get(key)));
            }
        }
        Path workingDir = TempDirectories.createTempDir();
        EffectiveUsageOptions options = new EffectiveUsageOptions();
        options.workingDir = workingDir.toString();
        options.baseDir = workingDir.resolve("dot").toString();
        options.outputDir = properties.get(OUTPUT_DIR) != null ? String.valueOf(properties.get(OUTPUT_DIR)) : workingDir.toString();
        options.level = AnalysisLevel.fromLevel(properties.get(LEVEL) != null ? Integer.parseInt(String.valueOf(properties.get(LEVEL))) : 1);
        new File(options.baseDir).mkdirs();
        new File(options.outputDir).mkdirs();

        String appPath = params.getOrDefault("appPath", "");
        IResolverEUA dotNetResolver = dotNetResolver(properties, appPath);
        if (dotNetResolver != null && dotNetResolver.checkEuaPreConditionFailures()) {
            String message = "Check that the -appPath parameter specifies a path to a valid dll or exe file: " + appPath;
            logger.error("Impact analysis: {} {}", MessageCode.EUA190, message);
            return new EuaResult(Collections.singletonMap(MessageCode.EUA190, Collections.singleton(message)));
        }
        // the scanned folder that holds the application
        String scannedFolder = scannedFolders.stream().filter(folder -> new File(appPath).getAbsolutePath().startsWith(new File(folder).getAbsolutePath()))
                .findFirst().orElse(scannedFolders.isEmpty() ? "." : scannedFolders.get(0));
        EffectiveUsageAnalysis analyzer = analyzerFor(appPath, options, properties, scannedFolder, dependencies, dotNetResolver != null);
        if (analyzer == null) {
            logger.warn("Impact analysis: no analyzer for the application {}", appPath);
            return null;
        }
        ServerSender<AnalysisVulnerabilityElements> sender = service;
        if (properties.get(LOCAL_DB) != null) {
            DemoServerProjInfo localDb = new DemoServerProjInfo();
            localDb.setdb(String.valueOf(properties.get(LOCAL_DB)));
            sender = localDb;
        }
        EuaResult result = analyzer.prioritize(sender, dependencies, params);
        report(dependencies, result);
        return result;
    }

    /**
     * The analyzer of the application's language, set up for it.
     *
     * @param dotNet whether the application is a .NET file of the run's NuGet resolver
     */
    private static EffectiveUsageAnalysis analyzerFor(String appPath, EffectiveUsageOptions options, Map<String, Object> properties,
                                                     String scannedFolder, List<DependencyInfo> dependencies, boolean dotNet) {
        if (appPath.endsWith(".c")) {
            options.inputType = "c_symbol";
            options.language = "c";
            options.sourcesRoot = scannedFolder;
            options.objRootFolder = properties.get(OBJ_ROOT_FOLDER) != null ? String.valueOf(properties.get(OBJ_ROOT_FOLDER)) : scannedFolder;
            // the C sources of the scanned folder are its dependencies
            DependencyInfoFactory factory = new DependencyInfoFactory();
            for (String source : new FilesScanner().getDirectoryContent(scannedFolder, new String[]{"**/*.c"}, new String[0], true, false, false)) {
                dependencies.add(factory.createDependencyInfo(new File(scannedFolder), source));
            }
            return new CDotGraphAnalyzer(options);
        }
        if (appPath.endsWith(".py")) {
            options.language = "python";
            options.inputType = "python";
            options.pythonToolsDir = options.workingDir;
            properties.forEach((key, value) -> {
                if (key.startsWith("python.")) {
                    options.parameters.put(key, String.valueOf(value));
                }
            });
            return new PythonDependencyAnalyzer(options);
        }
        if (new File(appPath).getName().equals("package.json")) {
            options.inputType = "javascript";
            options.language = "javascript";
            options.cacheDirectory = new File(options.workingDir, "callgraphs").getPath();
            // each npm package is analysed at its installed folder (system path: its package.json)
            Deque<DependencyInfo> packages = new ArrayDeque<>(dependencies);
            while (!packages.isEmpty()) {
                DependencyInfo dependency = packages.poll();
                packages.addAll(dependency.getChildren());
                if (dependency.getAnalysisInputs() == null) {
                    dependency.initAnalysisInputs();
                    if (dependency.getSystemPath() != null) {
                        dependency.getAnalysisInputs().getModulesToPaths().put(dependency.getFilename(), dependency.getSystemPath());
                    }
                }
            }
            return new JsVulnerabilityAnalyzer(options);
        }
        if (dotNet) {
            options.language = "dotnet";
            options.inputType = "dotnet";
            // the .NET helper programs are extracted here when the program runs from its jar
            options.dotnetToolsDir = options.workingDir;
            // the out folder beside the DOT folder takes site_packages.json and the exporter's files
            new File(options.workingDir, "out").mkdirs();
            return new DotNetAnalyzer(options);
        }
        String lowerAppPath = appPath.toLowerCase();
        if (lowerAppPath.endsWith(".jar") || lowerAppPath.endsWith(".war") || lowerAppPath.endsWith(".ear") || new File(appPath).isDirectory()) {
            options.inputType = "java";
            options.language = "java";
            // the jars of the scanned folder are its dependencies (the application's own is left out by the analysis)
            DependencyInfoFactory factory = new DependencyInfoFactory();
            for (String jar : new FilesScanner().getDirectoryContent(scannedFolder, new String[]{"**/*.jar"}, new String[0], true, false, false)) {
                DependencyInfo dependency = factory.createDependencyInfo(new File(scannedFolder), jar);
                setMavenCoordinates(dependency);
                dependency.initAnalysisInputs();
                dependencies.add(dependency);
            }
            return new JavaDotGraphAnalyzer(options);
        }
        return null;
    }

    /**
     * A jar's groupId and artifactId from the pom.properties under its META-INF/maven, where it has one.
     */
    private static void setMavenCoordinates(DependencyInfo dependency) {
        try (JarFile jar = new JarFile(dependency.getSystemPath())) {
            JarEntry entry = jar.stream().filter(e -> e.getName().startsWith("META-INF/maven/") && e.getName().endsWith("/pom.properties"))
                    .findFirst().orElse(null);
            if (entry != null) {
                Properties pom = new Properties();
                try (InputStream in = jar.getInputStream(entry)) {
                    pom.load(in);
                }
                dependency.setGroupId(pom.getProperty("groupId"));
                dependency.setArtifactId(pom.getProperty("artifactId", dependency.getArtifactId()));
            }
        } catch (IOException e) {
            logger.debug("Failed to read the Maven coordinates of {}", dependency.getSystemPath(), e);
        }
    }

    /**
     * The NuGet resolver of the run when the application is one of its .NET files.
     */
    private static IResolverEUA dotNetResolver(Map<String, Object> properties, String appPath) {
        try {
            return new DependencyResolutionService(properties).getEuaResolvers().stream()
                    .filter(resolver -> resolver.euaLanguage() == ViaLanguage.NUGET)
                    .filter(resolver -> resolver.getEuaExtensions().stream().anyMatch(appPath.toLowerCase()::endsWith))
                    .findFirst().orElse(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void report(Collection<DependencyInfo> dependencies, EuaResult result) {
        for (DependencyInfo dependency : dependencies) {
            VulnerabilityAnalysisResult analysis = dependency.getVulnerabilityAnalysisResult();
            if (analysis == null) {
                continue;
            }
            analysis.getVulnerableElements().forEach((cve, elements) -> {
                if (elements.isEmpty()) {
                    logger.info("Impact analysis: {} {} is not reachable ({})", dependency.getFilename(), cve, analysis.getVulnerableElementsStatus().get(cve));
                } else {
                    logger.info("Impact analysis: {} {} is reachable: {}", dependency.getFilename(), cve, elements);
                }
            });
        }
        result.getCodeToMessages().forEach((code, messages) -> logger.info("Impact analysis: {} {}", code, messages));
    }

    private static boolean isTrue(Object value) {
        return value != null && Boolean.parseBoolean(String.valueOf(value));
    }
}
