package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.ImpactAnalysisStep;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;
import lorlerix.analysis.vulnerabilities.EuaResult;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;

/**
 * The Java job as the start runs it: app.jar, whose main calls l.Lib.m() and whose private,
 * never called method alone uses l.Other, next to lib.jar, analysed against a local db that marks
 * both library classes vulnerable.
 */
class JavaDotGraphAnalyzerTest {

    @TempDir
    Path dir;
    private File scan;

    @BeforeEach
    void buildApplication() throws Exception {
        ViaLogger.getInstance().getMessages().clear();
        scan = Files.createDirectories(dir.resolve("scan")).toFile().getCanonicalFile();
        Path src = dir.resolve("src");
        write(src.resolve("l/Lib.java"), "package l;\npublic class Lib {\n    public static String m() {\n        return \"m\";\n    }\n}\n");
        write(src.resolve("l/Other.java"), "package l;\npublic class Other {\n    public static String n() {\n        return \"n\";\n    }\n}\n");
        write(src.resolve("a/App.java"), "package a;\npublic class App {\n    public static void main(String[] args) {\n        System.out.println(l.Lib.m());\n    }\n\n"
                + "    private static String unused() {\n        return l.Other.n();\n    }\n}\n");
        compile(dir.resolve("lib"), null, src.resolve("l/Lib.java"), src.resolve("l/Other.java"));
        jar(dir.resolve("lib"), new File(scan, "lib.jar"));
        compile(dir.resolve("app"), dir.resolve("lib"), src.resolve("a/App.java"));
        jar(dir.resolve("app"), new File(scan, "app.jar"));
        write(dir.resolve("db.json"), "{\"lib\": {\"versions\": \"\", \"elements\": ["
                + "{\"type\": \"CVE-2099-0001\", \"elements\": [\"l.Lib\"]}, {\"type\": \"CVE-2099-0002\", \"elements\": [\"l.Other\"]}]}}");
    }

    @Test
    void preciseAnalysisReportsTheCalledLibraryMethodReachableWithItsTrace() throws Exception {
        List<DependencyInfo> dependencies = new ArrayList<>();

        EuaResult result = ImpactAnalysisStep.run(properties("app.jar"), Collections.singletonList(scan.getPath()), dependencies, null);

        Map<String, Set<AnalysisVulnerableElement>> elements = lib(dependencies).getVulnerabilityAnalysisResult().getVulnerableElements();
        assertEquals("[CVE-2099-0001: [APPLICATION a.App.main([Ljava.lang.String)V:a:4, EXTENSION l.Lib.m()Ljava.lang.String:l:4]]",
                traces(elements.get("CVE-2099-0001")));
        assertTrue(elements.get("CVE-2099-0002").isEmpty(), elements.toString());
        assertTrue(result.getCodeToMessages().isEmpty(), result.getCodeToMessages().toString());
        // jdeps exported the application's class dependencies
        assertTrue(Files.readAllLines(dir.resolve("out").resolve("ImpreciseReachableEntities.json")).toString().contains("l.Other"));
    }

    @Test
    void aJarNamedInTheFrameworksListByItsPomPropertiesIsAnalysedAsPartOfTheApplication() throws Exception {
        write(dir.resolve("lib/META-INF/maven/demo.lib/lib/pom.properties"), "groupId=demo.lib\nartifactId=lib\nversion=1.0\n");
        jar(dir.resolve("lib"), new File(scan, "lib.jar"));
        write(dir.resolve("frameworks.txt"), "demo.lib:lib\n");
        Map<String, Object> properties = properties("app.jar");
        properties.put(ImpactAnalysisStep.LEVEL, "1");
        properties.put("analyzeFrameworks", "true");
        properties.put("analyzeFrameworksReference", dir.resolve("frameworks.txt").toString());
        List<DependencyInfo> dependencies = new ArrayList<>();

        ImpactAnalysisStep.run(properties, Collections.singletonList(scan.getPath()), dependencies, null);

        // the framework's classes join the application's, so no call reaches them in the library
        VulnerabilityAnalysisResult analysis = lib(dependencies).getVulnerabilityAnalysisResult();
        assertEquals("{CVE-2099-0001=SUCCESS, CVE-2099-0002=SUCCESS}", new TreeMap<>(analysis.getVulnerableElementsStatus()).toString());
        assertEquals("{CVE-2099-0001=[], CVE-2099-0002=[]}", new TreeMap<>(analysis.getVulnerableElements()).toString());
    }

    @Test
    void anAppJarThatDoesNotExistGivesEua190() throws Exception {
        List<DependencyInfo> dependencies = new ArrayList<>();

        EuaResult result = ImpactAnalysisStep.run(properties("missing.jar"), Collections.singletonList(scan.getPath()), dependencies, null);

        assertTrue(result.getCodeToMessages().containsKey(MessageCode.EUA190), result.getCodeToMessages().toString());
        assertNull(lib(dependencies).getVulnerabilityAnalysisResult());
    }

    @Test
    void aLoaderMadeWithoutSettingsBuildsTheCallGraphOfTheEntryClass() {
        CallGraphLoader loader = new CallGraphLoader();
        loader.getHierarchy(new File(scan, "app.jar") + File.pathSeparator + new File(scan, "lib.jar"));

        CallGraph graph = loader.buildCallGraph("a.App", new File(scan, "lib.jar"));

        assertTrue(StreamSupport.stream(graph.spliterator(), false).anyMatch(node -> node.getName().startsWith("l.Lib.m(")));
    }

    @Test
    void jdepsOf11WithoutMinorVersionIsRejectedWithItsMessage() throws IOException {
        write(dir.resolve("jdeps"), "#!/bin/sh\necho 11\n");
        assertTrue(dir.resolve("jdeps").toFile().setExecutable(true));
        JdepsVersionCheck check = new JdepsVersionCheck(dir.resolve("jdeps").toString());

        assertFalse(check.validate());
        assertEquals("Cannot run analysis with JDeps version 11 below 11.0.2. Version: 11", check.getMessage());
    }

    @Test
    void aRelativeClassPathEntryIsLinkedToItsJar() {
        String relative = Paths.get("").toAbsolutePath().relativize(new File(scan, "lib.jar").toPath()).toString();

        File links = new SymlinkClassPathResolver("jdeps", dir.resolve("dot").toFile(), true).prepareDirectory(relative);

        assertTrue(new File(links, "lib.jar").isFile());
    }

    @Test
    void anEarWhoseArchivesHoldNoClassesFailsWithItsMessage() throws Exception {
        write(dir.resolve("res/readme.txt"), "text\n");
        jar(dir.resolve("res"), Files.createDirectories(dir.resolve("ear")).resolve("res.jar").toFile());
        jar(dir.resolve("ear"), dir.resolve("app.ear").toFile());
        StringSet frameworks = new StringSet();
        frameworks.values.add("demo.lib:lib");

        AnalysisException e = assertThrows(AnalysisException.class, () ->
                new ApplicationClassMerger(dir.resolve("app.ear").toFile(), dir.resolve("work"), frameworks).createOutputPath(new HashMap<>()));
        assertEquals("Could not copy class files to target.", e.getMessage());
    }

    private Map<String, Object> properties(String app) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(ImpactAnalysisStep.ENABLE_IMPACT_ANALYSIS, "true");
        properties.put("appPath", new File(scan, app).getPath());
        properties.put(ImpactAnalysisStep.LOCAL_DB, dir.resolve("db.json").toString());
        properties.put(ImpactAnalysisStep.LEVEL, "2");
        properties.put(ImpactAnalysisStep.OUTPUT_DIR, dir.resolve("out").toString());
        return properties;
    }

    private static DependencyInfo lib(List<DependencyInfo> dependencies) {
        return dependencies.stream().filter(dependency -> "lib.jar".equals(dependency.getFilename())).findFirst().get();
    }

    private static String traces(Set<AnalysisVulnerableElement> elements) {
        return elements.iterator().next().getVulnerableTraces().stream()
                .map(trace -> trace.getVulnerability() + ": " + trace.getCodeInvocations().stream()
                        .map(Object::toString).collect(Collectors.toList()))
                .collect(Collectors.toList()).toString();
    }

    private static void compile(Path out, Path classPath, Path... sources) {
        List<String> args = new ArrayList<>(List.of("-d", out.toString()));
        if (classPath != null) {
            args.addAll(List.of("-cp", classPath.toString()));
        }
        Stream.of(sources).map(Path::toString).forEach(args::add);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
    }

    private static void jar(Path classes, File jar) throws IOException {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new ZipEntry(classes.relativize(file).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        }
    }

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
