package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
 * The C job as the start runs it: a small application built with gcc, whose main.c calls parse()
 * of the library lib.c and never its format(), analysed against a local db that marks both
 * functions vulnerable.
 */
class CDotGraphAnalyzerTest {

    @TempDir
    Path dir;
    private File src;
    private File obj;

    @BeforeEach
    void buildApplication() throws Exception {
        ViaLogger.getInstance().getMessages().clear();
        src = Files.createDirectories(dir.resolve("src")).toFile().getCanonicalFile();
        obj = Files.createDirectories(dir.resolve("obj")).toFile().getCanonicalFile();
        write(new File(src, "main.c"), "int parse(int a);\nint main(void) {\n    return parse(1);\n}\n");
        write(new File(src, "lib.c"), "int parse(int a) {\n    return a + 1;\n}\n\nint format(int a) {\n    return a - 1;\n}\n");
        for (String name : new String[]{"main", "lib"}) {
            Process gcc = new ProcessBuilder("gcc", "-c", new File(src, name + ".c").getPath(), "-o", new File(obj, name + ".o").getPath())
                    .inheritIO().start();
            assertEquals(0, gcc.waitFor());
        }
        String lib = new File(src, "lib.c").getPath();
        write(dir.resolve("db.json").toFile(), "{\"lib.c\": {\"versions\": \"\", \"elements\": ["
                + "{\"type\": \"CVE-2099-0001\", \"elements\": [\"" + lib + ":1\"], \"startLine\": \"1\", \"endLine\": \"3\"},"
                + "{\"type\": \"CVE-2099-0002\", \"elements\": [\"" + lib + ":5\"], \"startLine\": \"5\", \"endLine\": \"7\"}]}}");
    }

    @Test
    void preciseAnalysisReportsTheCalledFunctionReachableWithItsTrace() throws Exception {
        List<DependencyInfo> dependencies = new ArrayList<>();

        EuaResult result = ImpactAnalysisStep.run(properties("main.c", 2), Collections.singletonList(src.getPath()), dependencies, null);

        Map<String, Set<AnalysisVulnerableElement>> elements = lib(dependencies).getVulnerabilityAnalysisResult().getVulnerableElements();
        assertEquals(1, elements.get("CVE-2099-0001").size());
        assertEquals("[CVE-2099-0001: [EXTENSION " + new File(src, "lib.c") + ", APPLICATION " + new File(src, "main.c") + "(parse)]]",
                traces(elements.get("CVE-2099-0001")));
        assertTrue(elements.get("CVE-2099-0002").isEmpty());
        assertEquals("digraph \"C_files_graph\" {\r\n\"" + new File(src, "main.c") + "\" -> \"" + new File(src, "lib.c") + "\"\r\n}",
                new String(Files.readAllBytes(dir.resolve("out").resolve("c_files.dot")), StandardCharsets.UTF_8));
        assertTrue(result.getCodeToMessages().isEmpty(), result.getCodeToMessages().toString());
    }

    @Test
    void roughAnalysisReachesBothFunctionsThroughTheirFile() throws Exception {
        List<DependencyInfo> dependencies = new ArrayList<>();

        ImpactAnalysisStep.run(properties("main.c", 1), Collections.singletonList(src.getPath()), dependencies, null);

        Map<String, Set<AnalysisVulnerableElement>> elements = lib(dependencies).getVulnerabilityAnalysisResult().getVulnerableElements();
        assertEquals("[CVE-2099-0002: [EXTENSION " + new File(src, "lib.c") + ", APPLICATION " + new File(src, "main.c") + "(parse)]]",
                traces(elements.get("CVE-2099-0002")));
        assertEquals(1, elements.get("CVE-2099-0001").size());
    }

    @Test
    void anElementOfAnotherLanguageIsReportedCrossLanguage() throws Exception {
        write(dir.resolve("db.json").toFile(), "{\"lib.c\": {\"versions\": \"\", \"elements\": ["
                + "{\"type\": \"CVE-2099-0003\", \"elements\": [\"" + new File(src, "helper.py") + ":1\"], \"startLine\": \"1\", \"endLine\": \"2\"}]}}");
        List<DependencyInfo> dependencies = new ArrayList<>();

        EuaResult result = ImpactAnalysisStep.run(properties("main.c", 2), Collections.singletonList(src.getPath()), dependencies, null);

        VulnerabilityAnalysisResult analysis = lib(dependencies).getVulnerabilityAnalysisResult();
        assertEquals(VulnerabilityAnalysisResult.Status.CROSS_LANGUAGE, analysis.getVulnerableElementsStatus().get("CVE-2099-0003"));
        assertTrue(result.getCodeToMessages().containsKey(MessageCode.EUA290), result.getCodeToMessages().toString());
    }

    @Test
    void anAppPathThatDoesNotExistGivesEua190() throws Exception {
        List<DependencyInfo> dependencies = new ArrayList<>();

        EuaResult result = ImpactAnalysisStep.run(properties("missing.c", 2), Collections.singletonList(src.getPath()), dependencies, null);

        assertTrue(result.getCodeToMessages().containsKey(MessageCode.EUA190), result.getCodeToMessages().toString());
        assertNull(lib(dependencies).getVulnerabilityAnalysisResult());
    }

    private Map<String, Object> properties(String app, int level) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(ImpactAnalysisStep.ENABLE_IMPACT_ANALYSIS, "true");
        properties.put("appPath", new File(src, app).getPath());
        properties.put(ImpactAnalysisStep.LOCAL_DB, dir.resolve("db.json").toString());
        properties.put(ImpactAnalysisStep.OBJ_ROOT_FOLDER, obj.getPath());
        properties.put(ImpactAnalysisStep.LEVEL, String.valueOf(level));
        properties.put(ImpactAnalysisStep.OUTPUT_DIR, dir.resolve("out").toString());
        return properties;
    }

    private static DependencyInfo lib(List<DependencyInfo> dependencies) {
        return dependencies.stream().filter(dependency -> "lib.c".equals(dependency.getFilename())).findFirst().get();
    }

    private static String traces(Set<AnalysisVulnerableElement> elements) {
        return elements.iterator().next().getVulnerableTraces().stream()
                .map(trace -> trace.getVulnerability() + ": " + trace.getCodeInvocations().stream()
                        .map(Object::toString).collect(Collectors.toList()))
                .collect(Collectors.toList()).toString();
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
