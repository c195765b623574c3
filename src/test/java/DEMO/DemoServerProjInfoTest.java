package DEMO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.DependencyInfo;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

class DemoServerProjInfoTest {

    static DependencyInfo dependency(Path dir, String artifactId, String version, String sha1) throws Exception {
        DependencyInfo dependency = new DependencyInfo(artifactId, artifactId, version);
        dependency.setSha1(sha1);
        File jar = dir.resolve(artifactId + ".jar").toFile();
        Files.write(jar.toPath(), new byte[]{1});
        dependency.setSystemPath(jar.getPath());
        return dependency;
    }

    @Test
    void sendMatchesArtifactsAndVersionsOfTheDb(@TempDir Path dir) throws Exception {
        Path db = dir.resolve("db.json");
        Files.writeString(db, "{ \"commons-collections\": { \"versions\": [\"3.2.1\"], \"elements\": ["
                + "{ \"type\": \"CVE-2015-7501\", \"startLine\": \"10\", \"endLine\": \"20\", \"elements\": [\"a.Invoker:transform\"] },"
                + "{ \"type\": \"CVE-2015-6420\", \"elements\": [\"a.Factory:create\"] } ] },"
                + " \"log4j\": { \"versions\": \"2.14.1\", \"elements\": [ { \"type\": \"CVE-2021-44228\", \"elements\": [\"b.Lookup:lookup\"] } ] },"
                + " \"guava\": { \"versions\": [\"20.0\"], \"elements\": [ { \"type\": \"CVE-2018-10237\", \"elements\": [\"c.Atomic:read\"] } ] } }");
        List<DependencyInfo> dependencies = List.of(
                dependency(dir, "commons-collections", "3.2.1", "sha-cc"),
                dependency(dir, "log4j-core", "2.14.1", "sha-log4j"),
                dependency(dir, "guava", "32.1.3", "sha-guava"));

        DemoServerProjInfo server = new DemoServerProjInfo();
        server.setdb(db.toString());
        AnalysisVulnerabilityElements result = server.send(dependencies);

        Map<String, Collection<AnalysisLibVulnerability>> bySha1 = result.getSha1ToElements();
        assertEquals(2, bySha1.size());
        assertFalse(bySha1.containsKey("sha-guava"));
        Map<String, AnalysisLibVulnerability> cc = bySha1.get("sha-cc").stream()
                .collect(Collectors.toMap(AnalysisLibVulnerability::getVulnerability, v -> v));
        VulnerableElement withLines = cc.get("CVE-2015-7501").getElements().iterator().next();
        assertEquals("a.Invoker:transform", withLines.getElement());
        assertEquals(10, withLines.getStartLine());
        assertEquals(20, withLines.getEndLine());
        VulnerableElement withoutLines = cc.get("CVE-2015-6420").getElements().iterator().next();
        assertEquals(-1, withoutLines.getStartLine());
        AnalysisLibVulnerability log4j = bySha1.get("sha-log4j").iterator().next();
        assertEquals("CVE-2021-44228", log4j.getVulnerability());
        assertEquals("log4j-core", log4j.getArtifactId());
    }

    @Test
    void sendKeepsTheVulnerabilitiesOfEveryKeyMatchingADependency(@TempDir Path dir) throws Exception {
        Path db = dir.resolve("db.json");
        Files.writeString(db, "{ \"commons\": { \"versions\": \"3.2.1\", \"elements\": [ { \"type\": \"CVE-1\", \"elements\": [\"a.B:m\"] } ] },"
                + " \"collections\": { \"versions\": \"3.2.1\", \"elements\": [ { \"type\": \"CVE-2\", \"elements\": [\"a.C:n\"] } ] } }");
        DemoServerProjInfo server = new DemoServerProjInfo();
        server.setdb(db.toString());

        Collection<AnalysisLibVulnerability> found = server.send(List.of(dependency(dir, "commons-collections", "3.2.1", "sha-cc")))
                .getSha1ToElements().get("sha-cc");
        assertEquals(Set.of("CVE-1", "CVE-2"), found.stream().map(AnalysisLibVulnerability::getVulnerability).collect(Collectors.toSet()));
    }
}
