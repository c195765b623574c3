package org.lorlerix.agent.dependency.resolver.bazel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.DependencyCalculator;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.DependencyResolutionService;
import org.lorlerix.config.FSAConfigurationManager;

/**
 * The Bazel job as the start runs it, with the real bazel on a WORKSPACE whose Maven artifact comes
 * from a local file:// repository and whose go_repository rule is defined in the workspace itself.
 */
class BazelDependencyResolverTest {

    @TempDir
    Path dir;

    private void write(String file, String text) throws IOException {
        Path path = dir.resolve(file);
        Files.createDirectories(path.getParent());
        Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void mavenAndGoRulesOfAWorkspace() throws Exception {
        write("repo/junit/junit/4.12/junit-4.12.jar", "jar of junit 4.12");
        // only the workspace's own Maven repository is fetched by the pre-step's "bazel sync"
        write("ws/.bazelrc", "startup --max_idle_secs=30\nsync --only=junit_junit\n");
        write("ws/BUILD", "");
        write("ws/tools/BUILD", "");
        write("ws/tools/go.bzl", "def _impl(ctx):\n    ctx.file(\"BUILD\", \"\")\n\n"
                + "go_repository = repository_rule(implementation = _impl, attrs = {\"importpath\": attr.string(), \"version\": attr.string()})\n");
        write("ws/WORKSPACE", "workspace(name = \"demo\")\n\n"
                + "load(\"@bazel_tools//tools/build_defs/repo:jvm.bzl\", \"jvm_maven_import_external\")\n"
                + "load(\"//tools:go.bzl\", \"go_repository\")\n\n"
                + "jvm_maven_import_external(name = \"junit_junit\", artifact = \"junit:junit:4.12\", server_urls = [\"" + dir.resolve("repo").toUri() + "\"])\n\n"
                + "go_repository(name = \"com_github_pkg_errors\", importpath = \"github.com/pkg/errors\", version = \"v0.9.1\")\n");
        Map<String, Object> settings = new HashMap<>();
        settings.put("resolveAllDependencies", "false");
        settings.put("bazel.resolveDependencies", "true");
        settings.put("bazel.runPreStep", "true");
        Map<String, Object> properties = new FSAConfigurationManager(settings).getPropertiesMap();

        List<DependencyInfo> deps = new DependencyResolutionService(properties).resolveDependencies(dir.resolve("ws").toString());

        Map<DependencyType, DependencyInfo> byType = deps.stream().collect(Collectors.toMap(DependencyInfo::getDependencyType, d -> d));
        assertEquals(2, deps.size());
        DependencyInfo junit = byType.get(DependencyType.MAVEN);
        assertEquals("junit:junit:4.12", junit.getGroupId() + ":" + junit.getArtifactId() + ":" + junit.getVersion());
        assertEquals(DependencyCalculator.calculateSHA1(dir.resolve("repo/junit/junit/4.12/junit-4.12.jar").toFile()), junit.getSha1());
        DependencyInfo errors = byType.get(DependencyType.GO);
        assertEquals("github.com/pkg/errors", errors.getArtifactId());
        assertEquals("v0.9.1", errors.getVersion());
        assertNotNull(errors.getAdditionalSha1());
    }
}
