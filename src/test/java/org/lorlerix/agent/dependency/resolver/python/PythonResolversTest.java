package org.lorlerix.agent.dependency.resolver.python;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.DependencyResolutionService;
import org.lorlerix.utils.DefaultSystemTerminator;
import org.lorlerix.utils.FailErrorLevelHandler;
import org.lorlerix.utils.StatusCode;
import org.lorlerix.utils.SystemExit;

/**
 * The Python jobs, run the way the start runs them: a Pipfile project (through the pipenv stand-in
 * in stubs/bin, which the build puts first on PATH), a poetry project (through the real poetry), a
 * folder of installed packages; and the requirements.txt of the Conda resolver's pip section.
 */
class PythonResolversTest {

    @TempDir
    Path tmp;

    @Test
    void pipenvProjectGivesTheTreeOfTheInstalledPackagesWithTheSha1OfTheirArchives() throws Exception {
        Path project = Files.createDirectories(tmp.resolve("app"));
        write(project.resolve("Pipfile"), "[packages]\nrequests = \"*\"\nnot-installed = \"*\"\n\n[dev-packages]\npytest = \"*\"\n");
        Path site = Files.createDirectories(project.resolve(".venv/lib/python3.11/site-packages"));
        install(site, "requests", "2.31.0", "idna (<4,>=2.5)", "urllib3<3,>=1.21.1", "PySocks>=1.5.6; extra == 'socks'");
        install(site, "idna", "3.4");
        install(site, "urllib3", "2.0.4");
        install(site, "pytest", "7.4.0", "idna");

        Collection<DependencyInfo> tree = new DependencyResolutionService(pythonProperties()).resolveDependencies(tmp.toString());

        // the package the Pipfile names but the environment lacks is left out (with a warning),
        // and so is the dev package
        assertEquals("[requests 2.31.0 [idna 3.4 [], urllib3 2.0.4 []]]", print(tree));
        DependencyInfo requests = tree.iterator().next();
        assertEquals("requests-2.31.0-py3-none-any.whl", requests.getFilename());
        assertEquals(40, requests.getSha1().length());
        assertNotNull(requests.getAdditionalSha1());
    }

    @Test
    void poetryProjectGivesTheTreeOfItsLockFile() throws Exception {
        Path project = Files.createDirectories(tmp.resolve("poetry-app"));
        write(project.resolve("pyproject.toml"), "[tool.poetry]\nname = \"app\"\nversion = \"0.1.0\"\ndescription = \"\"\n"
                + "authors = [\"a <a@example.com>\"]\n\n[tool.poetry.dependencies]\npython = \"^3.8\"\nrequests = \"^2.31\"\n");
        write(project.resolve("poetry.lock"), lockPackage("certifi", "2023.7.22", "")
                + lockPackage("requests", "2.31.0", "\n[package.dependencies]\ncertifi = \">=2017.4.17\"\n")
                + "\n[metadata]\nlock-version = \"2.0\"\npython-versions = \"^3.8\"\ncontent-hash = \"0\"\n");

        Collection<DependencyInfo> tree = new DependencyResolutionService(pythonProperties()).resolveDependencies(tmp.toString());

        assertEquals("[requests 2.31.0 [certifi 2023.7.22 []]]", print(tree));
    }

    @Test
    void poetryFailureEndsTheRunWhenErrorsAreFatal() {
        List<Integer> codes = new ArrayList<>();
        SystemExit.setSystemTerminator(codes::add);
        FailErrorLevelHandler.getInstance().setFailErrorLevel(FailErrorLevelHandler.ERROR);
        try {
            // a bom file with no folder in its path fails in the resolver
            new PoetryDependencyResolver(pythonProperties()).collectDependenciesOfResolver("pyproject.toml");
        } finally {
            FailErrorLevelHandler.getInstance().setFailErrorLevel(null);
            SystemExit.setSystemTerminator(new DefaultSystemTerminator());
        }

        assertEquals(List.of(StatusCode.ERROR.getValue()), codes);
    }

    @Test
    void requirementsTxtGivesTheTreeOfWhatPipDownloads() throws Exception {
        // a local package index (file:// URL) with two wheels, one requiring the other; made-up names,
        // so that no other index of pip's settings has them
        Path wheels = Files.createDirectories(tmp.resolve("wheels"));
        wheel(wheels, "tiny_util", "1.2.0");
        wheel(wheels, "tiny-app", "0.3.1", "Tiny.Util>=1.0", "PySocks>=1.5.6; extra == 'socks'");
        Path project = Files.createDirectories(tmp.resolve("pip-app"));
        write(project.resolve("requirements.txt"), "# pinned\ntiny-app==0.3.1\n");

        Map<String, Object> properties = new HashMap<>();
        properties.put("python.indexUrl", tmp.resolve("simple").toUri().toString());
        Collection<DependencyInfo> tree = new PipDependencyResolver(properties)
                .collectDependenciesOfResolver(project.resolve("requirements.txt").toString());

        assertEquals("[tiny_app 0.3.1 [tiny_util 1.2.0 []]]", print(tree));
        assertEquals(sha1(Files.readAllBytes(wheels.resolve("tiny_app-0.3.1-py3-none-any.whl"))), tree.iterator().next().getSha1());
    }

    @Test
    void installedPackagesFolderGivesEachPackageWithTheSha1OfItsArchiveFromTheIndex() throws Exception {
        Path site = Files.createDirectories(tmp.resolve("site-packages"));
        install(site, "requests", "2.31.0");
        Files.createDirectories(site.resolve("six-1.16.0-py3.8.egg-info"));
        byte[] archive = "the bytes of requests-2.31.0.tar.gz".getBytes(StandardCharsets.UTF_8);
        HttpServer index = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + index.getAddress().getPort() + "/";
        serve(index, "/requests/2.31.0/json", ("{\"releases\": {\"2.31.0\": [{\"filename\": \"requests-2.31.0.tar.gz\", "
                + "\"url\": \"" + base + "files/requests-2.31.0.tar.gz\"}]}}").getBytes(StandardCharsets.UTF_8));
        serve(index, "/files/requests-2.31.0.tar.gz", archive);
        index.start();
        System.setProperty("python.pypiUrl", base);
        Map<String, DependencyInfo> byName;
        try {
            Map<String, Object> properties = new HashMap<>();
            properties.put("python.resolveGlobalPackages", true);
            byName = new DependencyResolutionService(properties).resolveDependencies(tmp.toString()).stream()
                    .collect(Collectors.toMap(DependencyInfo::getGroupId, dependency -> dependency));
        } finally {
            System.clearProperty("python.pypiUrl");
            index.stop(0);
        }

        assertEquals(2, byName.size());
        assertEquals("2.31.0", byName.get("requests").getVersion());
        assertEquals(sha1(archive), byName.get("requests").getSha1());
        // the index has nothing for six: only its additional sha1 is set
        assertEquals("1.16.0", byName.get("six").getVersion());
        assertNull(byName.get("six").getSha1());
        assertNotNull(byName.get("six").getAdditionalSha1());
    }

    private static Map<String, Object> pythonProperties() {
        Map<String, Object> properties = new HashMap<>();
        properties.put("python.resolveDependencies", true);
        for (String flag : new String[]{"python.IgnorePipenvInstallErrors", "python.runPipenvPreStep", "python.pipenvDevDependencies",
                "python.includePipenvDevDependencies", "python.runPoetryPreStep", "python.includePoetryDevDependencies"}) {
            properties.put(flag, false);
        }
        return properties;
    }

    private static String lockPackage(String name, String version, String dependencies) {
        return "[[package]]\nname = \"" + name + "\"\nversion = \"" + version + "\"\ndescription = \"The " + name + " package\"\ncategory = \"main\"\n"
                + "optional = false\npython-versions = \">=3.7\"\nfiles = [\n    {file = \"" + name + "-" + version
                + "-py3-none-any.whl\", hash = \"sha256:00\"},\n]\n" + dependencies + "\n";
    }

    private void wheel(Path wheels, String name, String version, String... requires) throws IOException {
        String fileName = name.replace('-', '_') + "-" + version + "-py3-none-any.whl";
        String info = name.replace('-', '_') + "-" + version + ".dist-info/";
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(wheels.resolve(fileName)))) {
            for (String[] entry : new String[][]{{name + "/__init__.py", ""}, {info + "METADATA", metadata(name, version, requires)},
                    {info + "WHEEL", "Wheel-Version: 1.0\nRoot-Is-Purelib: true\nTag: py3-none-any\n"}, {info + "RECORD", ""}}) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        Path page = Files.createDirectories(tmp.resolve("simple").resolve(name.replace('_', '-')));
        write(page.resolve("index.html"), "<a href=\"" + wheels.resolve(fileName).toUri() + "\">" + fileName + "</a>\n");
    }

    private static void install(Path site, String name, String version, String... requires) throws IOException {
        Path info = Files.createDirectories(site.resolve(name + "-" + version + ".dist-info"));
        write(info.resolve("METADATA"), metadata(name, version, requires));
        Files.createDirectories(site.resolve(name));
        write(site.resolve(name + "/__init__.py"), "");
        write(info.resolve("RECORD"), name + "/__init__.py,,\n" + info.getFileName() + "/METADATA,,\n");
    }

    private static String metadata(String name, String version, String... requires) {
        StringBuilder metadata = new StringBuilder("Metadata-Version: 2.1\nName: " + name + "\nVersion: " + version + "\n");
        for (String require : requires) {
            metadata.append("Requires-Dist: ").append(require).append('\n');
        }
        return metadata.toString();
    }

    private static String print(Collection<DependencyInfo> dependencies) {
        Map<String, String> sorted = new TreeMap<>();
        for (DependencyInfo dependency : dependencies) {
            String name = dependency.getGroupId() != null ? dependency.getGroupId() : dependency.getArtifactId();
            sorted.put(name, name + " " + dependency.getVersion() + " " + print(dependency.getChildren()));
        }
        return sorted.values().toString();
    }

    private static void serve(HttpServer server, String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static String sha1(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void write(Path file, String text) throws IOException {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
