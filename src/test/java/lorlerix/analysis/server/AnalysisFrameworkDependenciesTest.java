package lorlerix.analysis.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.DependencyInfo;

class AnalysisFrameworkDependenciesTest {

    private static DependencyInfo dependency(String groupId, String artifactId, String sha1) {
        DependencyInfo dependency = new DependencyInfo(groupId, artifactId, "1.0");
        dependency.setSha1(sha1);
        return dependency;
    }

    @Test
    void frameworkClassesAreTheSha1sOfListedDependencies(@TempDir Path dir) throws Exception {
        Path frameworks = dir.resolve("frameworks.txt");
        Files.writeString(frameworks, "org.springframework:spring-core\n\norg.springframework:spring-web\n");
        AnalysisFrameworkDependencies analysis = new AnalysisFrameworkDependencies();
        analysis.readFrameworksFile(frameworks.toFile());

        List<DependencyInfo> dependencies = List.of(
                dependency("org.springframework", "spring-core", "s1"),
                dependency("org.springframework", "spring-web", "s2"),
                dependency("org.springframework", "spring-jdbc", "s3"),
                dependency("com.example", "spring-core", "s4"));
        assertEquals(Set.of("s1", "s2"), analysis.getFrameworkClasses(dependencies).values);
    }

    @Test
    void aLineWithoutColonIsPassedOver(@TempDir Path dir) throws Exception {
        Path frameworks = dir.resolve("frameworks.txt");
        Files.writeString(frameworks, "spring-core\norg.springframework:spring-web\n");
        AnalysisFrameworkDependencies analysis = new AnalysisFrameworkDependencies();
        analysis.readFrameworksFile(frameworks.toFile());

        assertEquals(Set.of("s2"), analysis.getFrameworkClasses(List.of(dependency("org.springframework", "spring-web", "s2"))).values);
    }
}
