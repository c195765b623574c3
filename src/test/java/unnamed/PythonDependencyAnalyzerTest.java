package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Python job as the start runs it (java ... Main with enableImpactAnalysis): an application
 * whose main.py calls vuln() of the library package mylib and never its other(), analysed
 * against a local db that marks both vulnerable, and a third function in a library file with a
 * syntax error. Run in its own process from a folder beside which the helper scripts stand as
 * in the development layout (../python/python), since the classes are not run from the jar.
 */
class PythonDependencyAnalyzerTest {

    @TempDir
    Path dir;

    @Test
    void preciseAnalysisReportsTheCalledFunctionReachableAndPassesOverTheSyntaxError() throws Exception {
        Path project = dir.resolve("proj");
        write(project.resolve("app/main.py"), "import mylib.core\n\ndef run():\n    return mylib.core.vuln(1)\n\nrun()\n");
        write(project.resolve("mylib/__init__.py"), "");
        write(project.resolve("mylib/core.py"), "def vuln(x):\n    return x\n\ndef other(y):\n    return y\n");
        write(project.resolve("mylib/broken.py"), "def f(:\n    pass\n");
        write(dir.resolve("db.json"), "{\"mylib\": {\"versions\": \"\", \"elements\": ["
                + "{\"type\": \"CVE-2099-0001\", \"elements\": [\"mylib.core.vuln\"]},"
                + "{\"type\": \"CVE-2099-0002\", \"elements\": [\"mylib.core.other\"]},"
                + "{\"type\": \"CVE-2099-0003\", \"elements\": [\"mylib.broken.f\"]}]}}");
        File scripts = new File(PythonDependencyAnalyzerTest.class.getResource("/python_parser/export.sh").toURI()).getParentFile();
        for (File script : scripts.listFiles(File::isFile)) {
            Files.createDirectories(dir.resolve("python/python"));
            Files.copy(script.toPath(), dir.resolve("python/python").resolve(script.getName()), StandardCopyOption.REPLACE_EXISTING);
        }
        write(dir.resolve("agent.config"), "apiKey=key\nprojectName=app\noffline=true\noffline.requestFile=" + dir.resolve("request.json")
                + "\nlog.files.path=" + dir.resolve("logs") + "\n");
        Path work = Files.createDirectories(dir.resolve("run"));
        List<String> command = Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "org.lorlerix.agent.Main", "-c", dir.resolve("agent.config").toString(), "-d", project.toString(),
                "-appPath", project.resolve("app/main.py").toString(), "-enableImpactAnalysis", "true",
                "-viaDb", dir.resolve("db.json").toString(), "-viaLevel", "2", "-viaOutputDir", dir.resolve("out").toString());
        Process process = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("output.txt").toFile()).start();
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        String output = new String(Files.readAllBytes(dir.resolve("output.txt")), StandardCharsets.UTF_8);

        assertEquals(0, process.exitValue(), output);
        assertTrue(output.contains("Impact analysis: mylib CVE-2099-0001 is reachable: [mylib/core.py [CVE-2099-0001 "
                + "[APPLICATION main, APPLICATION main.run:6, EXTENSION core.vuln:4]]]"), output);
        assertTrue(output.contains("Impact analysis: mylib CVE-2099-0002 is not reachable (SUCCESS)"), output);
        assertTrue(output.contains("Impact analysis: mylib CVE-2099-0003 is not reachable (FAILURE)"), output);
        assertTrue(output.contains("Impact analysis: [EUA275]"), output);
    }

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
