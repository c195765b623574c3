package org.lorlerix.agent.dependency.resolver.go.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.DependencyResolutionService;
import org.lorlerix.config.FSAConfigurationManager;

/**
 * The Go modules job as the start runs it, on modules replaced by local folders (no module proxy).
 */
class GoModulesDependencyManagerTest {

    @TempDir
    Path dir;

    private static List<DependencyInfo> resolve(Path folder) throws ReflectiveOperationException {
        Map<String, Object> settings = new HashMap<>();
        settings.put("resolveAllDependencies", "false");
        settings.put("go.modules.resolveDependencies", "true");
        Map<String, Object> properties = new FSAConfigurationManager(settings).getPropertiesMap();
        return new DependencyResolutionService(properties).resolveDependencies(folder.toString());
    }

    private void write(String file, String text) throws IOException {
        Path path = dir.resolve(file);
        Files.createDirectories(path.getParent());
        Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void replacedModulesKeepTheirPathsAndChildren() throws Exception {
        write("app/go.mod", "module example.com/app\n\ngo 1.19\n\nrequire example.com/lib v1.0.0\n\n"
                + "require example.com/dep v1.2.0 // indirect\n\nreplace example.com/lib => ../lib\n\nreplace example.com/dep => ../dep\n");
        write("app/main.go", "package main\n\nimport \"example.com/lib\"\n\nfunc main() { lib.Hello() }\n");
        write("lib/go.mod", "module example.com/lib\n\ngo 1.19\n\nrequire example.com/dep v1.2.0\n");
        write("lib/lib.go", "package lib\n\nimport \"example.com/dep\"\n\nfunc Hello() { dep.Hi() }\n");
        write("dep/go.mod", "module example.com/dep\n\ngo 1.19\n");
        write("dep/dep.go", "package dep\n\nfunc Hi() {}\n");

        List<DependencyInfo> deps = resolve(dir.resolve("app"));

        assertEquals(1, deps.size());
        DependencyInfo lib = deps.get(0);
        assertEquals("example.com/lib", lib.getArtifactId());
        assertEquals("v1.0.0", lib.getVersion());
        assertEquals(DependencyType.GO, lib.getDependencyType());
        assertNotNull(lib.getAdditionalSha1());
        assertEquals(dir.resolve("app/go.mod").toString(), lib.getDependencyFile());
        assertEquals(1, lib.getChildren().size());
        DependencyInfo dep = lib.getChildren().iterator().next();
        assertEquals("example.com/dep", dep.getArtifactId());
        assertEquals("v1.2.0", dep.getVersion());
    }

    @Test
    void goModThatGoCannotReadGivesNoDependencies() throws Exception {
        write("app/go.mod", "module example.com/app\n\nrequire (\n");

        assertTrue(resolve(dir.resolve("app")).isEmpty());
    }
}
