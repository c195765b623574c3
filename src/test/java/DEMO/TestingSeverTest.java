package DEMO;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.DependencyInfo;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

class TestingSeverTest {

    private static AnalysisLibVulnerability replay(Path db, DependencyInfo dependency) {
        TestingSever server = new TestingSever();
        server.setdb(db.toString());
        AnalysisVulnerabilityElements result = server.send(List.of(dependency));
        assertEquals(1, result.getSha1ToElements().size());
        assertEquals(1, result.getSha1ToElements().get("sha-cc").size());
        return result.getSha1ToElements().get("sha-cc").iterator().next();
    }

    @Test
    void sendReplaysBothDbFormats(@TempDir Path dir) throws Exception {
        DependencyInfo dependency = DemoServerProjInfoTest.dependency(dir, "commons-collections", "3.2.1", "sha-cc");
        Path checkResult = dir.resolve("check.json");
        Files.writeString(checkResult, "{ \"sha1ToVulnerabilitiesMap\": { \"sha-cc\": [ { \"name\": \"CVE-2015-7501\","
                + " \"elements\": [\"a.Invoker:transform\"], \"vulnerableEntities\": [] } ] } }");
        Path elements = dir.resolve("elements.json");
        Files.writeString(elements, "{ \"sha1ToElements\": { \"sha-cc\": [ { \"sha1\": \"sha-cc\", \"vulnerability\": \"CVE-2015-6420\","
                + " \"elements\": [ { \"element\": \"a.Factory:create\", \"startLine\": 5, \"endLine\": 9 } ] } ] } }");

        AnalysisLibVulnerability fromCheckResult = replay(checkResult, dependency);
        assertEquals("CVE-2015-7501", fromCheckResult.getVulnerability());
        assertEquals("a.Invoker:transform", fromCheckResult.getElements().iterator().next().getElement());

        AnalysisLibVulnerability fromElements = replay(elements, dependency);
        assertEquals("CVE-2015-6420", fromElements.getVulnerability());
        assertEquals("commons-collections", fromElements.getArtifactId());
        VulnerableElement element = fromElements.getElements().iterator().next();
        assertEquals("a.Factory:create", element.getElement());
        assertEquals(5, element.getStartLine());
        assertEquals(9, element.getEndLine());
    }
}
