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
 * The Python job as the start runs it (java ... Main with enableImpactAnalysis) over the
 * dependencies the pipenv resolver finds (the pipenv stand-in of stubs/bin, first on the tests'
 * PATH, reading the project's .venv): main.py calls tools/util.py's go(), which calls a() of the
 * package alpha_pkg (never its never()), which calls b() of beta_lib; a db marks a, never, b and
 * a function in a library file with a syntax error. Run in its own process from a folder beside
 * which the helper scripts stand as in the development layout (../python/python), since the
 * classes are not run from the jar.
 */
class PythonDependencyAnalyzerTest {

    @TempDir
    Path dir;

    @Test
    void preciseAnalysisFollowsTheApplicationIntoTheResolvedPackagesAndPassesOverTheSyntaxError() throws Exception {
        Path project = dir.resolve("proj");
        write(project.resolve("Pipfile"), "[packages]\nalpha-pkg = \"*\"\n");
        write(project.resolve("main.py"), "from tools import util\n\n\ndef run():\n    return util.go()\n\n\nrun()\n");
        write(project.resolve("tools/__init__.py"), "");
        write(project.resolve("tools/util.py"), "import alpha_pkg\n\n\ndef go():\n    return alpha_pkg.a()\n");
        Path site = project.resolve(".venv/lib/python3.11/site-packages");
        install(site, "alpha_pkg", "alpha-pkg", "1.2.0", "Requires-Dist: beta-lib\n",
                "__init__.py", "from beta_lib import b\n\n\ndef a():\n    return b()\n\n\ndef never():\n    return 0\n",
                "broken.py", "def f(:\n    pass\n");
        install(site, "beta_lib", "beta-lib", "0.4.1", "", "__init__.py", "def b():\n    return 2\n");
        write(dir.resolve("db.json"), "{\"alpha-pkg\": {\"versions\": \"1.2.0\", \"elements\": ["
                + "{\"type\": \"CVE-2099-0001\", \"elements\": [\"alpha_pkg.a\"]},"
                + "{\"type\": \"CVE-2099-0002\", \"elements\": [\"alpha_pkg.never\"]},"
                + "{\"type\": \"CVE-2099-0003\", \"elements\": [\"alpha_pkg.broken.f\"]}]},"
                + " \"beta-lib\": {\"versions\": \"0.4.1\", \"elements\": [{\"type\": \"CVE-2099-0004\", \"elements\": [\"beta_lib.b\"]}]}}");
        File scripts = new File(PythonDependencyAnalyzerTest.class.getResource("/python_parser/export.sh").toURI()).getParentFile();
        for (File script : scripts.listFiles(File::isFile)) {
            Files.createDirectories(dir.resolve("python/python"));
            Files.copy(script.toPath(), dir.resolve("python/python").resolve(script.getName()), StandardCopyOption.REPLACE_EXISTING);
        }
        write(dir.resolve("agent.config"), "apiKey=key\nprojectName=app\noffline=true\noffline.requestFile=" + dir.resolve("request.json")
                + "\nlog.files.path=" + dir.resolve("logs") + "\n");
        Path work = Files.createDirectories(dir.resolve("run"));
        List<String> command = Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Djava.io.tmpdir=" + Files.createDirectories(dir.resolve("tmp")),
                "-cp", System.getProperty("java.class.path"), "org.lorlerix.agent.Main", "-c", dir.resolve("agent.config").toString(),
                "-d", project.toString(), "-appPath", project.resolve("main.py").toString(), "-enableImpactAnalysis", "true",
                "-viaDb", dir.resolve("db.json").toString(), "-viaLevel", "2", "-viaOutputDir", dir.resolve("out").toString());
        Process process = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("output.txt").toFile()).start();
        assertTrue(process.waitFor(150, TimeUnit.SECONDS));
        String output = new String(Files.readAllBytes(dir.resolve("output.txt")), StandardCharsets.UTF_8);
        String request = new String(Files.readAllBytes(dir.resolve("request.json")), StandardCharsets.UTF_8);

        assertEquals(0, process.exitValue(), output);
        String alpha = "Impact analysis: alpha_pkg-1.2.0-py3-none-any.whl ";
        assertTrue(output.contains(alpha + "CVE-2099-0001 is reachable: [alpha_pkg/__init__.py [CVE-2099-0001 [APPLICATION main, "
                + "APPLICATION main.run:8, APPLICATION util.go:5, EXTENSION __init__.a:5]]]"), output);
        assertTrue(output.contains(alpha + "CVE-2099-0002 is not reachable (SUCCESS)"), output);
        assertTrue(output.contains(alpha + "CVE-2099-0003 is not reachable (FAILURE)"), output);
        assertTrue(output.contains("Impact analysis: [EUA275]"), output);
        // beta-lib, alpha-pkg's child, is reached too; the application's own package is no dependency
        assertTrue(request.contains("beta_lib/__init__.py"), request);
        assertEquals(2, request.split("\"dependencyType\"").length - 1, request);
    }

    /**
     * A package installed in the site-packages folder: its files (name, text pairs) and its
     * dist-info, whose RECORD lists them.
     */
    private static void install(Path site, String module, String name, String version, String requires, String... files) throws IOException {
        Path info = site.resolve(module + "-" + version + ".dist-info");
        StringBuilder record = new StringBuilder(info.getFileName() + "/METADATA,,\n");
        for (int i = 0; i < files.length; i += 2) {
            write(site.resolve(module).resolve(files[i]), files[i + 1]);
            record.append(module).append('/').append(files[i]).append(",,\n");
        }
        write(info.resolve("METADATA"), "Metadata-Version: 2.1\nName: " + name + "\nVersion: " + version + "\n" + requires);
        write(info.resolve("RECORD"), record.toString());
    }

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
