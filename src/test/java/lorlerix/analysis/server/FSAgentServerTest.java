package lorlerix.analysis.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.dispatch.CheckVulnerabilitiesResult;
import org.lorlerix.agent.api.dispatch.UpdateInventoryRequest;
import org.lorlerix.agent.api.dispatch.UpdateInventoryResult;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.client.LorlerixService;

import DEMO.TestingSever;
import lorlerix.analysis.utils.ViaLogger;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

class FSAgentServerTest {

    @TempDir
    Path dir;

    @AfterAll
    static void deleteViaLogs() {
        FileUtils.deleteQuietly(ViaLogger.getInstance().getEUALogsDirectory().toFile());
    }

    private static AgentProjectInfo project() {
        AgentProjectInfo project = new AgentProjectInfo();
        project.setCoordinates(new Coordinates(null, "app", "1.0"));
        return project;
    }

    private static List<DependencyInfo> dependencies(int count) {
        List<DependencyInfo> dependencies = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            DependencyInfo dependency = new DependencyInfo("g", "lib" + i, "1.0");
            dependency.setSha1("sha" + i);
            dependencies.add(dependency);
        }
        return dependencies;
    }

    private FSAgentServer server(String db) throws Exception {
        Path dbFile = dir.resolve("db.json");
        Files.writeString(dbFile, db);
        return new FSAgentServer(project(), new LorlerixService(dbFile.toString()), "apiKey", "userKey");
    }

    @Test
    void sendChecksInBatchesAndMapsHashesBackToSha1s() throws Exception {
        List<DependencyInfo> dependencies = dependencies(120);
        dependencies.get(7).setAdditionalSha1("additional7");
        dependencies.get(9).getChildren().add(new Gson().fromJson("{\"sha1\": \"child9\", \"fullHash\": \"full9\"}", DependencyInfo.class));
        FSAgentServer server = server("{ \"sha5\": [ { \"name\": \"CVE-1\", \"elements\": [\"a.B:m\"] } ],"
                + " \"additional7\": [ { \"name\": \"CVE-2\", \"vulnerableEntities\": [ { \"element\": \"c.D:n\", \"startLine\": 3, \"endLine\": 4 } ] } ],"
                + " \"full9\": [ { \"name\": \"CVE-4\", \"elements\": [\"g.H:p\"] } ],"
                + " \"sha119\": [ { \"name\": \"CVE-3\", \"elements\": [\"e.F:o\"] } ] }");
        Path dump = dir.resolve("dump.json");
        server.setDumpFileName(dump.toString());

        Map<String, Collection<AnalysisLibVulnerability>> result = server.send(dependencies).getSha1ToElements();

        AnalysisLibVulnerability plain = result.get("sha5").iterator().next();
        assertEquals("CVE-1", plain.getVulnerability());
        assertEquals("a.B:m", plain.getElements().iterator().next().getElement());
        assertFalse(plain.isAddedByAdditionalSha1());
        AnalysisLibVulnerability byAdditional = result.get("sha7").iterator().next();
        assertEquals("CVE-2", byAdditional.getVulnerability());
        assertTrue(byAdditional.isAddedByAdditionalSha1());
        VulnerableElement element = byAdditional.getElements().iterator().next();
        assertEquals(3, element.getStartLine());
        AnalysisLibVulnerability byFullHash = result.get("child9").iterator().next();
        assertEquals("CVE-4", byFullHash.getVulnerability());
        assertTrue(byFullHash.isAddedByFullHash());
        assertEquals("CVE-3", result.get("sha119").iterator().next().getVulnerability());
        assertTrue(Files.exists(ViaLogger.getInstance().getEUALogsDirectory().resolve("data").resolve(FSAgentServer.CHECK_VUL_RESULT_JSON)));

        TestingSever replay = new TestingSever();
        replay.setdb(dump.toString());
        AnalysisVulnerabilityElements replayed = replay.send(dependencies);
        assertEquals("CVE-1", replayed.getSha1ToElements().get("sha5").iterator().next().getVulnerability());
        assertEquals("CVE-2", replayed.getSha1ToElements().get("sha7").iterator().next().getVulnerability());
    }

    @Test
    void sendFailsWithOrganizationEUANotEnabledWhenTheServiceSaysSo() {
        LorlerixService refusing = new LorlerixService("unused") {
            @Override
            public CheckVulnerabilitiesResult checkVulnerabilities(String orgToken, String userKey, Collection<AgentProjectInfo> projects) {
                throw new IllegalStateException(FSAgentServer.EUA_NOT_ENABLED_EXCEPTION_MESSAGE);
            }

            @Override
            public LorlerixService cloneLorlerixService() {
                return this;
            }
        };
        FSAgentServer server = new FSAgentServer(project(), refusing, "apiKey");
        assertThrows(FSAgentServer.OrganizationEUANotEnabledException.class, () -> server.send(dependencies(3)));
    }

    @Test
    void sendDependenciesReportsTheProjectUrlAndGetOfflineBuildsTheRequest() throws Exception {
        FSAgentServer server = server("{}");
        List<DependencyInfo> dependencies = dependencies(2);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        UpdateInventoryResult result;
        try {
            result = server.sendDependencies(dependencies, "tag", "proj");
        } finally {
            System.setOut(out);
        }
        assertEquals("1", result.getProjectNamesToIds().get("proj"));
        assertEquals("2", result.getProjectNamesToIds().get("app"));
        assertTrue(printed.toString().trim().startsWith("Project name: proj URL: "));
        assertTrue(printed.toString().trim().endsWith(FSAgentServer.PROJECT_URL_PREFIX + "1"));

        UpdateInventoryRequest request = server.getOffline(dependencies, "tag", "proj");
        AgentProjectInfo first = request.getProjects().iterator().next();
        assertSame(dependencies, first.getDependencies());
        assertEquals(2, request.getProjects().size());
    }
}
