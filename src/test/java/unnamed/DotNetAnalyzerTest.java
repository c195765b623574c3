package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.ImpactAnalysisStep;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.DependencyResolutionService;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;
import org.lorlerix.config.FSAConfigurationManager;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;
import lorlerix.analysis.vulnerabilities.EuaResult;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;

/**
 * The .NET job, run as the start runs it: the NuGet resolver lists a made-up .NET project (its
 * assemblies are the JSON descriptions the helper stand-ins of stubs/dotNet read), and the impact
 * analysis step runs DotNetAnalyzer on it against a local db. App.Program.Main calls My.Mid.Api.Go
 * of another package, which calls My.Lib.Vuln.Run, which calls My.Lib.Inner.Deep; My.Lib.Unused is
 * called by nobody. Run with the
 * working folder stubs/bin (pom.xml), so that the helpers are found at ../dotNet, as the program
 * finds them beside it when it does not run from its jar.
 */
class DotNetAnalyzerTest {

    @TempDir
    Path dir;
    private Path app;

    @BeforeEach
    void writeProject() throws IOException {
        ViaLogger.getInstance().getMessages().clear();
        write("packages/my.lib/1.0.0/my.lib.1.0.0.nupkg", "my.lib nupkg");
        write("packages/my.mid/2.0.0/my.mid.2.0.0.nupkg", "my.mid nupkg");
        write("packages/my.mid/2.0.0/lib/net6.0/My.Mid.dll", "{\"assembly\": \"My.Mid\", \"types\": ["
                + "{\"name\": \"My.Mid.Api\", \"methods\": [{\"name\": \"Go\", \"calls\": [\"My.Lib.Vuln.Run\"]}]}]}");
        write("packages/my.lib/1.0.0/lib/net6.0/My.Lib.dll", "{\"assembly\": \"My.Lib\", \"types\": ["
                + "{\"name\": \"My.Lib.Vuln\", \"methods\": [{\"name\": \"Run\", \"calls\": [\"My.Lib.Inner.Deep\"]}, {\"name\": \"Safe\"}]},"
                + "{\"name\": \"My.Lib.Inner\", \"methods\": [{\"name\": \"Deep\"}]},"
                + "{\"name\": \"My.Lib.Unused\", \"methods\": [{\"name\": \"Bad\"}]}]}");
        write("App/App.csproj", "<Project Sdk=\"Microsoft.NET.Sdk\"><PropertyGroup><TargetFramework>net6.0</TargetFramework></PropertyGroup>"
                + "<ItemGroup><PackageReference Include=\"My.Lib\" Version=\"1.0.0\" /><PackageReference Include=\"My.Mid\" Version=\"2.0.0\" /></ItemGroup></Project>");
        write("App/obj/project.assets.json", "{\"version\":3,\"targets\":{\"net6.0\":{"
                + "\"My.Lib/1.0.0\":{\"type\":\"package\",\"runtime\":{\"lib/net6.0/My.Lib.dll\":{}}},"
                + "\"My.Mid/2.0.0\":{\"type\":\"package\",\"runtime\":{\"lib/net6.0/My.Mid.dll\":{}}}}},"
                + "\"libraries\":{\"My.Lib/1.0.0\":{\"type\":\"package\",\"path\":\"my.lib/1.0.0\",\"files\":[\"my.lib.1.0.0.nupkg.sha512\",\"lib/net6.0/My.Lib.dll\"]},"
                + "\"My.Mid/2.0.0\":{\"type\":\"package\",\"path\":\"my.mid/2.0.0\",\"files\":[\"my.mid.2.0.0.nupkg.sha512\",\"lib/net6.0/My.Mid.dll\"]}},"
                + "\"packageFolders\":{\"" + dir.resolve("packages") + "/\":{}},"
                + "\"project\":{\"restore\":{\"projectPath\":\"" + dir.resolve("App/App.csproj") + "\"}}}");
        app = write("App/bin/Release/net6.0/App.dll", "{\"assembly\": \"App\", \"types\": [{\"name\": \"App.Program\", \"methods\": ["
                + "{\"name\": \"Main\", \"calls\": [\"My.Mid.Api.Go\", \"App.Program.Log\"]}, {\"name\": \"Log\"}]}]}");
        write("db.json", "{\"My.Lib\": {\"versions\": \"1.0.0\", \"elements\": ["
                + "{\"type\": \"CVE-2099-0001\", \"elements\": [\"My.Lib.Inner:Deep\"]},"
                + "{\"type\": \"CVE-2099-0002\", \"elements\": [\"My.Lib.Unused:Bad\"]},"
                + "{\"type\": \"CVE-2099-0003\", \"elements\": [\"My.Lib.Vuln:Gone\"]}]}}");
    }

    @Test
    void preciseAnalysisFollowsTheCallsIntoTheLibrary() throws Exception {
        DependencyInfo lib = analyze(app.toString(), 2, 2);

        Map<String, Set<AnalysisVulnerableElement>> elements = lib.getVulnerabilityAnalysisResult().getVulnerableElements();
        assertEquals("[CVE-2099-0001: [APPLICATION App.Program:Main, EXTENSION My.Mid.Api:Go, EXTENSION My.Lib.Vuln:Run, EXTENSION My.Lib.Inner:Deep]]",
                traces(elements.get("CVE-2099-0001")));
        assertTrue(elements.get("CVE-2099-0002").isEmpty());
    }

    @Test
    void roughAnalysisTracesTheTypesFromTheApplicationToTheLibrary() throws Exception {
        // the entry search (ReachableEntryFinder) passes through the other package's type graph
        DependencyInfo lib = analyze(app.toString(), 1, 2);

        Map<String, Set<AnalysisVulnerableElement>> elements = lib.getVulnerabilityAnalysisResult().getVulnerableElements();
        assertEquals("[CVE-2099-0001: [EXTENSION My.Lib.Inner, EXTENSION My.Lib.Vuln, EXTENSION My.Mid.Api, APPLICATION App.Program]]",
                traces(elements.get("CVE-2099-0001")));
        assertTrue(elements.get("CVE-2099-0002").isEmpty());
        // the method the library's assembly does not hold fails its vulnerability
        Map<String, VulnerabilityAnalysisResult.Status> statuses = lib.getVulnerabilityAnalysisResult().getVulnerableElementsStatus();
        assertEquals(VulnerabilityAnalysisResult.Status.FAILURE, statuses.get("CVE-2099-0003"));
        assertEquals(VulnerabilityAnalysisResult.Status.SUCCESS, statuses.get("CVE-2099-0001"));
    }

    @Test
    void roughAnalysisFindsATypeThatCallsNothingCalledOnlyFromTheApplication() throws Exception {
        write("App/bin/Release/net6.0/App.dll", "{\"assembly\": \"App\", \"types\": [{\"name\": \"App.Program\", \"methods\": ["
                + "{\"name\": \"Main\", \"calls\": [\"My.Lib.Unused.Bad\"]}]}]}");

        DependencyInfo lib = analyze(app.toString(), 1, 2);

        assertEquals("[CVE-2099-0002: [EXTENSION My.Lib.Unused, APPLICATION App.Program]]",
                traces(lib.getVulnerabilityAnalysisResult().getVulnerableElements().get("CVE-2099-0002")));
    }

    @Test
    void aPackageWithoutAssembliesBesideOneWithIsLeftOutOfTheAnalysis() throws Exception {
        // an analyzers-only package: its nupkg and no dll, which the resolver marks empty
        write("packages/my.analyzers/1.0.0/my.analyzers.1.0.0.nupkg", "my.analyzers nupkg");
        Path assets = dir.resolve("App/obj/project.assets.json");
        write("App/obj/project.assets.json", new String(Files.readAllBytes(assets), StandardCharsets.UTF_8)
                .replace("\"net6.0\":{", "\"net6.0\":{\"My.Analyzers/1.0.0\":{\"type\":\"package\"},")
                .replace("\"libraries\":{", "\"libraries\":{\"My.Analyzers/1.0.0\":{\"type\":\"package\",\"path\":\"my.analyzers/1.0.0\","
                        + "\"files\":[\"my.analyzers.1.0.0.nupkg.sha512\"]},"));

        DependencyInfo lib = analyze(app.toString(), 2, 3);

        assertEquals("[CVE-2099-0001: [APPLICATION App.Program:Main, EXTENSION My.Mid.Api:Go, EXTENSION My.Lib.Vuln:Run, EXTENSION My.Lib.Inner:Deep]]",
                traces(lib.getVulnerabilityAnalysisResult().getVulnerableElements().get("CVE-2099-0001")));
    }

    @Test
    void anApplicationThatIsNotThereFailsTheNugetPrecondition() throws Exception {
        Map<String, Object> properties = properties(dir.resolve("App/bin/Release/net6.0/Missing.dll").toString(), 1);
        List<DependencyInfo> dependencies = new DependencyResolutionService(properties).resolveDependencies(dir.toString());

        EuaResult result = ImpactAnalysisStep.run(properties, Collections.singletonList(dir.toString()), dependencies, null);

        assertTrue(result.getCodeToMessages().containsKey(MessageCode.EUA190), result.getCodeToMessages().toString());
        assertNull(dependencies.get(0).getVulnerabilityAnalysisResult());
    }

    @Test
    void typeAnalysisLinksASuperclassOfAnotherAssemblyThroughTheImportsOfItsRoot() throws Exception {
        Path shapes = write("root/Shapes.dll", "{\"assembly\": \"Shapes\", \"types\": [{\"name\": \"Shapes.Shape\", \"methods\": [{\"name\": \"Draw\"}]}]}");
        Path circles = write("root/Circles.dll", "{\"assembly\": \"Circles\", \"types\": [{\"name\": \"Circles.Circle\", \"base\": \"Shapes.Shape\"}]}");
        write("root/out/imports.json", "{\"Shapes.Shape\": \"" + shapes + "\", \"Circles.Circle\": \"" + circles + "\"}");

        ARType circle = new BaseAnalysis(dir.resolve("root").toString(), new AllowAllTypeFilter()).getType(circles.toString(), "Circles.Circle");

        assertEquals("[Shapes.Shape]", ((ARClass) circle).getProcessedSuperclasses().stream().map(ARType::getName).collect(Collectors.toList()).toString());
    }

    @Test
    void aClassDerivingFromTheGenericClassOfItsOwnNameIsNoDynamicObject() throws Exception {
        // without its type arguments the base names the class itself: a cycle in its superclasses
        Path results = write("root/Results.dll", "{\"assembly\": \"Results\", \"types\": [{\"name\": \"Results.Result\", \"base\": \"Results.Result<int>\"}]}");
        ARType result = new BaseAnalysis(dir.resolve("root").toString(), new AllowAllTypeFilter()).getType(results.toString(), "Results.Result");

        TypeNameResolver resolver = new TypeNameResolver(Collections.emptySet(), new AllowAllTypeFilter(), "base", null);

        assertTrue(resolver.lookupMemberTypes(TypeAnalysisState.empty(), result, "Missing").isEmpty());
    }

    @Test
    void aFieldOfAClassDerivingFromTheGenericClassOfItsOwnNameIsNoNestedType() throws Exception {
        Path results = write("root/Results.dll", "{\"assembly\": \"Results\", \"types\": [{\"name\": \"Results.Result\", \"base\": \"Results.Result<int>\","
                + " \"methods\": [{\"name\": \"Run\", \"calls\": [\"count\"]}]}]}");
        ARType result = new BaseAnalysis(dir.resolve("root").toString(), new AllowAllTypeFilter()).getType(results.toString(), "Results.Result");
        result.addNameToScope("count");
        Identifier count = result.getDescendants().stream().filter(node -> node instanceof Identifier).map(node -> (Identifier) node)
                .filter(identifier -> identifier.getName().equals("count")).findFirst().get();

        TypeNameResolver resolver = new TypeNameResolver(Collections.emptySet(), new AllowAllTypeFilter(), "base", null);

        assertTrue(resolver.resolveIdentifierTypes(count, TypeAnalysisState.empty()).isEmpty());
    }

    private DependencyInfo analyze(String appPath, int level, int packages) throws Exception {
        Map<String, Object> properties = properties(appPath, level);
        List<DependencyInfo> dependencies = new DependencyResolutionService(properties).resolveDependencies(dir.toString());
        assertEquals(packages, dependencies.size());
        EuaResult result = ImpactAnalysisStep.run(properties, Collections.singletonList(dir.toString()), dependencies, null);
        assertTrue(result.getCodeToMessages().isEmpty(), ViaLogger.getInstance().getMessages().toString());
        return dependencies.stream().filter(dependency -> dependency.getFilename().startsWith("my.lib.")).findFirst().get();
    }

    private Map<String, Object> properties(String appPath, int level) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("appPath", appPath);
        Map<String, Object> properties = new FSAConfigurationManager(settings).getPropertiesMap();
        properties.put("appPath", appPath);
        properties.put(ImpactAnalysisStep.ENABLE_IMPACT_ANALYSIS, "true");
        properties.put(ImpactAnalysisStep.LOCAL_DB, dir.resolve("db.json").toString());
        properties.put(ImpactAnalysisStep.LEVEL, String.valueOf(level));
        properties.put(ImpactAnalysisStep.OUTPUT_DIR, dir.resolve("out").toString());
        return properties;
    }

    private static String traces(Set<AnalysisVulnerableElement> elements) {
        return elements.iterator().next().getVulnerableTraces().stream()
                .map(trace -> trace.getVulnerability() + ": " + trace.getCodeInvocations().stream()
                        .map(Object::toString).collect(Collectors.toList()))
                .collect(Collectors.toList()).toString();
    }

    private Path write(String file, String text) throws IOException {
        Path path = dir.resolve(file);
        Files.createDirectories(path.getParent());
        return Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    }
}
