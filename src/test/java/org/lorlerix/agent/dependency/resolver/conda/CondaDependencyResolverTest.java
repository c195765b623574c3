package org.lorlerix.agent.dependency.resolver.conda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.DependencyCalculator;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.DependencyResolutionService;
import org.lorlerix.config.FSAConfigurationManager;

/**
 * The conda job as the start runs it. The build puts the conda stand-in of stubs/bin on the PATH
 * and points CONDA_PKGS_DIRS at a folder, where this test lays out the package cache.
 */
class CondaDependencyResolverTest {

    private static Path pkgs;

    @TempDir
    Path dir;

    @BeforeAll
    static void packageCache() throws IOException {
        pkgs = Paths.get(System.getenv("CONDA_PKGS_DIRS"));
        writePackage("numpy", "1.16.2", "py37_0", "\"python >=3.7,<3.8.0a0\"");
        writePackage("numpy", "1.15.4", "py37_0", "\"python >=3.7,<3.8.0a0\"");
        writePackage("python", "3.7.3", "h0_0", "");
        writePackage("python", "3.8.1", "h0_0", "");
    }

    private static void writePackage(String name, String version, String build, String depends) throws IOException {
        String dist = name + "-" + version + "-" + build;
        write(pkgs.resolve(dist + "/info/index.json"), "{\"name\": \"" + name + "\", \"version\": \"" + version + "\", \"build\": \""
                + build + "\", \"arch\": \"x86_64\", \"depends\": [" + depends + "]}");
        write(pkgs.resolve(dist + ".tar.bz2"), "tarball of " + dist);
    }

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static List<DependencyInfo> resolve(Path folder) throws ReflectiveOperationException {
        Map<String, Object> settings = new HashMap<>();
        settings.put("resolveAllDependencies", "false");
        settings.put("conda.resolveDependencies", "true");
        Map<String, Object> properties = new FSAConfigurationManager(settings).getPropertiesMap();
        return new DependencyResolutionService(properties).resolveDependencies(folder.toString());
    }

    @Test
    void eachEnvironmentIsInstalledOnItsOwnWithTarballSha1() throws Exception {
        write(dir.resolve("a/environment.yml"), "name: demo\nchannels:\n  - defaults\ndependencies:\n  - numpy=1.16\n");
        write(dir.resolve("b/environment.yaml"), "dependencies:\n  - python 3.8.*\n");

        List<DependencyInfo> deps = resolve(dir);

        assertEquals(2, deps.size());
        DependencyInfo numpy = deps.get(0);
        assertEquals("numpy", numpy.getArtifactId());
        assertEquals("1.16.2", numpy.getVersion());
        assertEquals("numpy-1.16.2-py37_0.tar.bz2", numpy.getFilename());
        assertEquals(DependencyCalculator.calculateSHA1(pkgs.resolve("numpy-1.16.2-py37_0.tar.bz2").toFile()), numpy.getSha1());
        assertNotNull(numpy.getAdditionalSha1());
        assertEquals(1, numpy.getChildren().size());
        DependencyInfo python = numpy.getChildren().iterator().next();
        assertEquals("python", python.getArtifactId());
        assertEquals("3.7.3", python.getVersion());
        assertEquals("python", deps.get(1).getArtifactId());
        assertEquals("3.8.1", deps.get(1).getVersion());
    }

    @Test
    void environmentThatCannotBeCreatedGivesNoDependencies() throws Exception {
        write(dir.resolve("environment.yml"), "dependencies:\n  - numpy=2.0\n");

        assertTrue(resolve(dir).isEmpty());
    }
}
