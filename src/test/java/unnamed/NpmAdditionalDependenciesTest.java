package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.DependencyResolutionService;
import org.lorlerix.config.FSAConfigurationManager;

/**
 * With impact analysis on, the npm resolver adds the globally installed packages that the
 * project's files require without listing them (here npm itself, which every npm install has).
 */
class NpmAdditionalDependenciesTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void placeNodeScript() throws IOException {
        JsVulnerabilityAnalyzerTest.placeNodeScript();
    }

    @Test
    void aRequiredGlobalModuleBecomesADependencyOnlyWithImpactAnalysis() throws Exception {
        write("package.json", "{\"name\": \"app\", \"version\": \"1.0.0\", \"main\": \"index.js\"}");
        write("index.js", "const npm = require('npm');\nconst fs = require('fs');\n");

        List<DependencyInfo> plain = resolve(false);
        List<DependencyInfo> withAnalysis = resolve(true);

        assertTrue(plain.isEmpty(), plain.toString());
        assertEquals(1, withAnalysis.stream().filter(d -> "npm".equals(d.getGroupId())).count(), withAnalysis.toString());
    }

    @Test
    void aRequiredFolderBesideTheProjectWhoseNameBeginsTheProjectsLeavesTheGlobalModules() throws Exception {
        write("app-web/package.json", "{\"name\": \"app-web\", \"version\": \"1.0.0\", \"main\": \"index.js\"}");
        write("app-web/index.js", "const npm = require('npm');\nconst app = require('../app');\n");
        write("app/index.js", "exports.x = 1;\n");

        List<DependencyInfo> dependencies = resolve(true, "app-web");

        assertEquals(1, dependencies.stream().filter(d -> "npm".equals(d.getGroupId())).count(), dependencies.toString());
    }

    private List<DependencyInfo> resolve(boolean impactAnalysis) throws ReflectiveOperationException {
        return resolve(impactAnalysis, "");
    }

    private List<DependencyInfo> resolve(boolean impactAnalysis, String folder) throws ReflectiveOperationException {
        Map<String, Object> settings = new HashMap<>();
        settings.put("npm.resolveDependencies", "true");
        settings.put("enableImpactAnalysis", String.valueOf(impactAnalysis));
        return new DependencyResolutionService(new FSAConfigurationManager(settings).getPropertiesMap()).resolveDependencies(dir.resolve(folder).toString());
    }

    private void write(String name, String text) throws IOException {
        File file = new File(dir.toFile(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
