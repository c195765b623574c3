package org.lorlerix.agent.dependency.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.DependencyCalculator;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.js.JsDownloader;
import org.lorlerix.agent.dependency.resolver.js.npm.NpmLsCollector;
import org.lorlerix.config.FSAConfigurationManager;

/**
 * The JavaScript jobs, run the way the start runs them: the service creates the resolvers that
 * the properties enable and resolves a scanned folder.
 */
class DependencyResolutionServiceTest {

    @TempDir
    Path dir;

    /**
     * The settings as the configuration manager completes them (defaults, types).
     */
    private static Map<String, Object> properties(boolean npm, boolean global, boolean quickMode) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("npm.resolveDependencies", String.valueOf(npm));
        settings.put("npm.resolveGlobalPackages", String.valueOf(global));
        settings.put("quickMode", String.valueOf(quickMode));
        settings.put("npm.ignoreScripts", "true");
        settings.put("npm.removeDuplicateDependencies", "false");
        return new FSAConfigurationManager(settings).getPropertiesMap();
    }

    private static List<DependencyInfo> resolve(Map<String, Object> properties, Path folder) throws ReflectiveOperationException {
        return new DependencyResolutionService(properties).resolveDependencies(folder.toString());
    }

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The tree as text, siblings sorted by name.
     */
    private static String names(Collection<DependencyInfo> deps) {
        return deps.stream().map(d -> d.getGroupId() + "@" + d.getVersion() + (d.isDeduped() ? "(deduped)" : "")
                + (d.getChildren().isEmpty() ? "" : names(d.getChildren()))).sorted().collect(Collectors.joining(",", "[", "]"));
    }

    @Test
    void packageLockV2TreeWithSha1OfTheResolvedTarballs() throws Exception {
        byte[] tarA = "tarball of a".getBytes(StandardCharsets.UTF_8);
        byte[] tarB = "tarball of b".getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().contains("/a-") ? tarA : tarB;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String registry = "http://127.0.0.1:" + server.getAddress().getPort();
            Path project = dir.resolve("app");
            write(project.resolve("package.json"), "{\"name\":\"app\",\"version\":\"1.0.0\",\"dependencies\":{\"a\":\"^1.0.0\"}}");
            write(project.resolve("package-lock.json"), "{\"name\":\"app\",\"version\":\"1.0.0\",\"lockfileVersion\":2,\"requires\":true,"
                    + "\"packages\":{\"\":{\"name\":\"app\",\"version\":\"1.0.0\"},"
                    + "\"node_modules/a\":{\"version\":\"1.0.0\",\"resolved\":\"" + registry + "/a/-/a-1.0.0.tgz\"},"
                    + "\"node_modules/a/node_modules/b\":{\"version\":\"2.0.0\",\"resolved\":\"" + registry + "/b/-/b-2.0.0.tgz\"}},"
                    + "\"dependencies\":{\"a\":{\"version\":\"1.0.0\",\"requires\":{\"b\":\"^2.0.0\"},"
                    + "\"dependencies\":{\"b\":{\"version\":\"2.0.0\"}}}}}");
            write(project.resolve("node_modules/a/package.json"), "{\"name\":\"a\",\"version\":\"1.0.0\"}");
            write(project.resolve("node_modules/a/node_modules/b/package.json"), "{\"name\":\"b\",\"version\":\"2.0.0\"}");

            List<DependencyInfo> deps = resolve(properties(true, false, false), dir);

            assertEquals("[a@1.0.0[b@2.0.0]]", names(deps));
            DependencyInfo a = deps.get(0);
            DependencyInfo b = a.getChildren().iterator().next();
            Path tarFile = Files.write(dir.resolve("a.tgz"), tarA);
            assertEquals(DependencyCalculator.calculateSHA1(tarFile.toFile()), a.getSha1());
            assertEquals(DependencyCalculator.calculateSHA1(Files.write(dir.resolve("b.tgz"), tarB).toFile()), b.getSha1());
            assertTrue(a.getAdditionalSha1() != null && !a.getAdditionalSha1().equals(b.getAdditionalSha1()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void quickModeKeepsTheConfiguredIgnoreScripts() throws Exception {
        write(dir.resolve("package.json"), "{\"name\":\"app\",\"version\":\"1.0.0\",\"dependencies\":{\"a\":\"1\"},"
                + "\"scripts\":{\"postinstall\":\"touch ran\"}}");
        write(dir.resolve("package-lock.json"), "{\"name\":\"app\",\"version\":\"1.0.0\",\"lockfileVersion\":1,"
                + "\"dependencies\":{\"a\":{\"version\":\"1.0.0\"}}}");

        assertEquals("[a@1.0.0]", names(resolve(properties(true, false, true), dir)));
        assertFalse(Files.exists(dir.resolve("ran")));
    }

    @Test
    void installedNodeModulesWithoutLockMarkPackagesReachedTwiceAsDeduped() throws Exception {
        write(dir.resolve("package.json"), "{\"name\":\"app\",\"version\":\"1.0.0\",\"dependencies\":{\"a\":\"1\",\"c\":\"1\"}}");
        write(dir.resolve("node_modules/a/package.json"), "{\"name\":\"a\",\"version\":\"1.0.0\",\"dependencies\":{\"b\":\"2\"}}");
        write(dir.resolve("node_modules/b/package.json"), "{\"name\":\"b\",\"version\":\"2.0.0\"}");
        write(dir.resolve("node_modules/c/package.json"), "{\"name\":\"c\",\"version\":\"1.0.0\",\"dependencies\":{\"b\":\"2\",\"a\":\"1\"}}");

        List<DependencyInfo> deps = resolve(properties(true, false, false), dir);

        assertEquals("[a@1.0.0[b@2.0.0],c@1.0.0[a@1.0.0(deduped),b@2.0.0(deduped)]]", names(deps));
    }

    @Test
    void yarnLockV1TreeTakesSha1FromTheResolvedUrl() throws Exception {
        String sha1 = "0123456789abcdef0123456789abcdef01234567";
        write(dir.resolve("web/package.json"), "{\"name\":\"web\",\"version\":\"1.0.0\",\"dependencies\":{\"left\":\"^1.0.0\"}}");
        write(dir.resolve("web/yarn.lock"), "# yarn lockfile v1\n\n"
                + "left@^1.0.0:\n  version \"1.3.0\"\n  resolved \"https://registry.yarnpkg.com/left/-/left-1.3.0.tgz#" + sha1 + "\"\n"
                + "  dependencies:\n    \"@s/right\" \"~2.0.0\"\n\n"
                + "\"@s/right@~2.0.0\":\n  version \"2.0.1\"\n  resolved \"https://registry.yarnpkg.com/@s/right/-/right-2.0.1.tgz\"\n");

        List<DependencyInfo> deps = resolve(properties(true, false, false), dir);

        assertEquals("[left@1.3.0[@s/right@2.0.1]]", names(deps));
        assertEquals(sha1, deps.get(0).getSha1());
        assertNull(deps.get(0).getChildren().iterator().next().getSha1());
    }

    @Test
    void yarnLockValuesWithoutQuotesAreRead() throws Exception {
        write(dir.resolve("package.json"), "{\"name\":\"web\",\"version\":\"1.0.0\",\"dependencies\":{\"left\":\"^1.0.0\"}}");
        write(dir.resolve("yarn.lock"), "# yarn lockfile v1\n\nleft@^1.0.0:\n  version \"1.3.0\"\n  integrity sha512-bGVmdA==\n"
                + "  dependencies:\n    right latest\n\nright@latest:\n  version \"2.0.1\"\n");

        assertEquals("[left@1.3.0[right@2.0.1]]", names(resolve(properties(true, false, false), dir)));
    }

    @Test
    void yarnLockWithAMetadataHeaderDoesNotStopTheScan() throws Exception {
        write(dir.resolve("a/package.json"), "{\"name\":\"a\",\"version\":\"1.0.0\",\"dependencies\":{\"left\":\"^1.0.0\"}}");
        write(dir.resolve("a/yarn.lock"), "__metadata:\n  version: 6\n\n\"left@npm:^1.0.0\":\n  version: 1.3.0\n");
        write(dir.resolve("b/package.json"), "{\"name\":\"b\",\"version\":\"1.0.0\",\"dependencies\":{\"right\":\"^2.0.0\"}}");
        write(dir.resolve("b/yarn.lock"), "# yarn lockfile v1\n\nright@^2.0.0:\n  version \"2.0.1\"\n");

        assertEquals("[right@2.0.1]", names(resolve(properties(true, false, false), dir)));
    }

    @Test
    void globalPackagesAreAllDirectAndQuickModeTurnsTheResolverOff() throws Exception {
        Path lib = dir.resolve("lib");
        write(lib.resolve("node_modules/a/package.json"), "{\"name\":\"a\",\"version\":\"1.0.0\",\"dependencies\":{\"c\":\"1\"}}");
        write(lib.resolve("node_modules/a/node_modules/c/package.json"), "{\"name\":\"c\",\"version\":\"3.0.0\"}");
        write(lib.resolve("node_modules/b/package.json"), "{\"name\":\"b\",\"version\":\"2.0.0\"}");

        assertEquals("[a@1.0.0[c@3.0.0],b@2.0.0]", names(resolve(properties(false, true, false), dir)));
        assertTrue(resolve(properties(false, true, true), dir).isEmpty());
        assertTrue(resolve(properties(false, false, false), dir).isEmpty());
    }

    @Test
    void globalPackageJsonInAPackageSubfolderIsNoDirectDependency() throws Exception {
        write(dir.resolve("lib/node_modules/a/package.json"), "{\"name\":\"a\",\"version\":\"1.0.0\"}");
        write(dir.resolve("lib/node_modules/a/docs/package.json"), "{\"name\":\"a-docs\",\"version\":\"0.1.0\"}");

        assertEquals("[a@1.0.0]", names(resolve(properties(false, true, false), dir)));
    }

    @Test
    void folderWithoutBomFilesIsPassedOver() throws Exception {
        write(dir.resolve("src/index.js"), "console.log(1);\n");
        assertTrue(resolve(properties(true, true, false), dir).isEmpty());
    }

    @Test
    void npmLsTreeOfAnInstalledProject() throws Exception {
        write(dir.resolve("package.json"), "{\"name\":\"app\",\"version\":\"1.0.0\",\"dependencies\":{\"a\":\"1.0.0\"}}");
        write(dir.resolve("node_modules/a/package.json"), "{\"name\":\"a\",\"version\":\"1.0.0\",\"dependencies\":{\"b\":\"2.0.0\"}}");
        write(dir.resolve("node_modules/b/package.json"), "{\"name\":\"b\",\"version\":\"2.0.0\"}");

        List<DependencyInfo> deps = new NpmLsCollector(properties(true, false, false), JsDownloader.getInstance())
                .collectDependencies(dir.toString(), false);

        assertEquals("[a@1.0.0[b@2.0.0]]", names(deps));
        assertEquals(dir.resolve("node_modules/b/package.json").toString(), deps.get(0).getChildren().iterator().next().getSystemPath());
    }
}
