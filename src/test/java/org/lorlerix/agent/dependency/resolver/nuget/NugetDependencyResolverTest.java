package org.lorlerix.agent.dependency.resolver.nuget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.DependencyCalculator;
import org.lorlerix.agent.ImpactAnalysisStep;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.DependencyResolutionService;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.utils.files.TempFolders;

/**
 * The NuGet jobs, run the way the start runs them: the service creates the resolver from the
 * default settings and resolves a made-up .NET folder, with no dotnet or nuget program.
 */
class NugetDependencyResolverTest {

    @TempDir
    Path dir;

    @TempDir
    Path home;

    private List<DependencyInfo> resolve() throws ReflectiveOperationException {
        return resolve("");
    }

    private List<DependencyInfo> resolve(String packagesDirectory) throws ReflectiveOperationException {
        return resolve(packagesDirectory, false);
    }

    private List<DependencyInfo> resolve(String packagesDirectory, boolean impactAnalysis) throws ReflectiveOperationException {
        Map<String, Object> settings = new HashMap<>();
        settings.put("nuget.packagesDirectory", packagesDirectory);
        Map<String, Object> properties = new FSAConfigurationManager(settings).getPropertiesMap();
        properties.put(ImpactAnalysisStep.ENABLE_IMPACT_ANALYSIS, impactAnalysis);
        return new DependencyResolutionService(properties).resolveDependencies(dir.toString());
    }

    private static List<String> modulePaths(List<DependencyInfo> deps) {
        return List.copyOf(deps.get(0).getAnalysisInputs().getModulesToPaths().values());
    }

    /**
     * Each bom file's dependency trees as text, siblings sorted by name.
     */
    private Map<String, String> byBomFile(List<DependencyInfo> deps) {
        return deps.stream().collect(Collectors.groupingBy(d -> dir.relativize(Path.of(d.getDependencyFile())).toString().replace('\\', '/'),
                Collectors.collectingAndThen(Collectors.toList(), NugetDependencyResolverTest::names)));
    }

    private static String names(Collection<DependencyInfo> deps) {
        return deps.stream().map(d -> d.getArtifactId() + "@" + d.getVersion()
                + (d.getChildren().isEmpty() ? "" : names(d.getChildren()))).sorted().collect(Collectors.joining(",", "[", "]"));
    }

    private Path write(String file, String text) throws IOException {
        return write(dir.resolve(file), text);
    }

    private static Path write(Path path, String text) throws IOException {
        Files.createDirectories(path.getParent());
        return Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    private void writeNuspec() throws IOException {
        write("Lib/My.Lib.nuspec", "<?xml version=\"1.0\"?>\n<package xmlns=\"http://schemas.microsoft.com/packaging/2013/05/nuspec.xsd\">"
                + "<metadata><id>My.Lib</id><version>1.0.0</version><dependencies>"
                + "<group targetFramework=\"net6.0\"><dependency id=\"Newtonsoft.Json\" version=\"[13.0.1, )\"/></group>"
                + "<group targetFramework=\"netstandard2.0\"><dependency id=\"Newtonsoft.Json\" version=\"13.0.2\"/>"
                + "<dependency id=\"Polly\" version=\"7.2.4\"/></group></dependencies></metadata></package>");
    }

    @Test
    void sdkProjectListsTheAssetsTreeWithSha1OfTheNupkgsInItsPackagesFolder() throws Exception {
        Path nupkg = write("packages/newtonsoft.json/13.0.3/newtonsoft.json.13.0.3.nupkg", "newtonsoft nupkg");
        write("packages/system.memory/4.5.5/system.memory.4.5.5.nupkg", "system.memory nupkg");
        write("App/App.csproj", "<Project Sdk=\"Microsoft.NET.Sdk\"><PropertyGroup><TargetFramework>net8.0</TargetFramework></PropertyGroup>"
                + "<ItemGroup><PackageReference Include=\"Newtonsoft.Json\" Version=\"13.0.3\" />"
                + "<PackageReference Include=\"Serilog\"><Version>3.1.1</Version></PackageReference></ItemGroup></Project>");
        write("App/obj/project.assets.json", "{\"version\":3,\"targets\":{\"net8.0\":{"
                + "\"Newtonsoft.Json/13.0.3\":{\"type\":\"package\",\"runtime\":{\"lib/net6.0/Newtonsoft.Json.dll\":{}}},"
                + "\"Serilog/3.1.1\":{\"type\":\"package\",\"dependencies\":{\"System.Memory\":\"4.5.5\"},\"runtime\":{\"lib/net7.0/Serilog.dll\":{}}},"
                + "\"System.Memory/4.5.5\":{\"type\":\"package\",\"runtime\":{\"lib/netstandard2.0/System.Memory.dll\":{}}}}},"
                + "\"libraries\":{"
                + "\"Newtonsoft.Json/13.0.3\":{\"type\":\"package\",\"path\":\"newtonsoft.json/13.0.3\",\"files\":[\"newtonsoft.json.13.0.3.nupkg.sha512\"]},"
                + "\"Serilog/3.1.1\":{\"type\":\"package\",\"path\":\"serilog/3.1.1\",\"files\":[\"serilog.3.1.1.nupkg.sha512\"]},"
                + "\"System.Memory/4.5.5\":{\"type\":\"package\",\"path\":\"system.memory/4.5.5\",\"files\":[\"system.memory.4.5.5.nupkg.sha512\"]}},"
                + "\"packageFolders\":{\"" + dir.resolve("packages") + "/\":{}},"
                + "\"project\":{\"restore\":{\"projectPath\":\"" + dir.resolve("App/App.csproj") + "\"}}}");

        List<DependencyInfo> deps = resolve();

        assertEquals(Map.of("App/App.csproj", "[Newtonsoft.Json@13.0.3,Serilog@3.1.1[System.Memory@4.5.5]]"), byBomFile(deps));
        Map<String, DependencyInfo> byName = deps.stream().collect(Collectors.toMap(DependencyInfo::getArtifactId, d -> d));
        assertEquals(DependencyCalculator.calculateSHA1(nupkg.toFile()), byName.get("Newtonsoft.Json").getSha1());
        assertNull(byName.get("Serilog").getSha1());
    }

    @Test
    void oldStyleProjectTakesTheResolvedVersionsOfItsPackagesLock() throws Exception {
        write("Legacy/Legacy.csproj", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<Project ToolsVersion=\"15.0\" xmlns=\"http://schemas.microsoft.com/developer/msbuild/2003\">"
                + "<PropertyGroup><TargetFrameworkVersion>v4.7.2</TargetFrameworkVersion></PropertyGroup>"
                + "<ItemGroup><Reference Include=\"System\" /><Reference Include=\"log4net, Version=2.0.15.0, Culture=neutral\">"
                + "<HintPath>..\\packages\\log4net.2.0.15\\lib\\net45\\log4net.dll</HintPath></Reference></ItemGroup>"
                + "<ItemGroup><None Include=\"packages.config\" /></ItemGroup></Project>");
        write("Legacy/packages.config", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<packages>"
                + "<package id=\"log4net\" version=\"2.0.12\" targetFramework=\"net472\" />"
                + "<package id=\"Newtonsoft.Json\" version=\"12.0.3\" targetFramework=\"net472\" /></packages>");
        write("Legacy/packages.lock.json", "{\"version\":1,\"dependencies\":{\".NETFramework,Version=v4.7.2\":{"
                + "\"log4net\":{\"type\":\"Direct\",\"requested\":\"[2.0.12, )\",\"resolved\":\"2.0.15\",\"contentHash\":\"x\"},"
                + "\"Newtonsoft.Json\":{\"type\":\"Direct\",\"requested\":\"[12.0.3, )\",\"resolved\":\"12.0.3\",\"contentHash\":\"y\"}}}}");

        assertEquals(Map.of("Legacy/Legacy.csproj", "[Newtonsoft.Json@12.0.3,log4net@2.0.15]"), byBomFile(resolve()));
    }

    @Test
    void packagesFolderOfTheUserIsKeptAtCleanup() throws Exception {
        Path nupkg = write("pk/Dapper.1.50.2/Dapper.1.50.2.nupkg", "dapper nupkg");
        write("Plain/packages.config", "<packages><package id=\"Dapper\" version=\"1.50.2\" targetFramework=\"net472\" /></packages>");

        assertEquals(Map.of("Plain/packages.config", "[Dapper@1.50.2]"), byBomFile(resolve(dir.resolve("pk").toString())));
        TempFolders.getInstance().deleteTempFolders();
        assertTrue(Files.isRegularFile(nupkg));
    }

    @Test
    void coreAppPackagesLockTakesTheDllOfItsFramework() throws Exception {
        write("pk/Polly.7.2.4/lib/netstandard2.0/Polly.dll", "polly for netstandard");
        Path dll = write("pk/Polly.7.2.4/lib/netcoreapp3.1/Polly.dll", "polly for netcoreapp");
        write("Core/packages.config", "<packages><package id=\"Polly\" version=\"7.2.4\" /></packages>");
        write("Core/packages.lock.json", "{\"version\":1,\"dependencies\":{\".NETCoreApp,Version=v3.1\":{"
                + "\"Polly\":{\"type\":\"Direct\",\"requested\":\"[7.2.4, )\",\"resolved\":\"7.2.4\"}}}}");

        assertEquals(List.of(dll.toString()), modulePaths(resolve(dir.resolve("pk").toString(), true)));
    }

    @Test
    void assetsDllIsFoundInAPackagesFolderWithCapitals() throws Exception {
        Path dll = write("Packages/polly/7.2.4/lib/net6.0/Polly.dll", "polly dll");
        write("App/App.csproj", "<Project Sdk=\"Microsoft.NET.Sdk\"><ItemGroup><PackageReference Include=\"Polly\" Version=\"7.2.4\" /></ItemGroup></Project>");
        write("App/obj/project.assets.json", "{\"version\":3,\"targets\":{\"net6.0\":{"
                + "\"Polly/7.2.4\":{\"type\":\"package\",\"runtime\":{\"lib/net6.0/Polly.dll\":{}}}}},"
                + "\"libraries\":{\"Polly/7.2.4\":{\"type\":\"package\",\"path\":\"polly/7.2.4\",\"files\":[\"lib/net6.0/Polly.dll\"]}},"
                + "\"packageFolders\":{\"" + dir.resolve("Packages") + "/\":{}},"
                + "\"project\":{\"restore\":{\"projectPath\":\"" + dir.resolve("App/App.csproj") + "\"}}}");

        assertEquals(List.of(dll.toString()), modulePaths(resolve("", true)));
    }

    @Test
    void nuspecListsEachDependencyOnceWithTheLowestVersionOfItsRange() throws Exception {
        writeNuspec();

        assertEquals(Map.of("Lib/My.Lib.nuspec", "[Newtonsoft.Json@13.0.1,Polly@7.2.4]"), byBomFile(resolve()));
    }

    @Test
    void csprojWithBrokenXmlIsPassedOver() throws Exception {
        write("Broken/Broken.csproj", "<Project><ItemGroup><PackageReference Include=\"Polly\" Version=\"7.2.4\"></ItemGroup></Project>");
        writeNuspec();

        assertEquals(Map.of("Lib/My.Lib.nuspec", "[Newtonsoft.Json@13.0.1,Polly@7.2.4]"), byBomFile(resolve()));
    }

    @Test
    void packageReferencesWithoutAssetsGetTheirChildrenFromTheNuspecsInThePackagesDirectory() throws Exception {
        String nuspec = "<?xml version=\"1.0\"?><package><metadata><id>%s</id><version>%s</version><dependencies>%s</dependencies></metadata></package>";
        write(home.resolve(".nuget/packages/polly/7.2.4/polly.7.2.4.nupkg"), "polly nupkg");
        write(home.resolve("cache/polly/7.2.4/polly.nuspec"), String.format(nuspec, "Polly", "7.2.4",
                "<group targetFramework=\".NETStandard2.0\"><dependency id=\"System.Memory\" version=\"4.5.5\"/></group>"));
        write(home.resolve("cache/system.memory/4.5.5/system.memory.nuspec"), String.format(nuspec, "System.Memory", "4.5.5",
                "<dependency id=\"System.Buffers\" version=\"[4.5.1, 5.0.0)\"/><dependency id=\"Polly\" version=\"7.2.4\"/>"));
        write("P/P.csproj", "<Project Sdk=\"Microsoft.NET.Sdk\"><ItemGroup><PackageReference Include=\"Polly\" Version=\"7.2.4\" />"
                + "<PackageReference Include=\"Serilog\" Version=\"3.1.1\" /></ItemGroup></Project>");
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            // Serilog has no nupkg in ~/.nuget/packages and is left out; the cycle back to Polly ends the branch
            assertEquals(Map.of("P/P.csproj", "[Polly@7.2.4[System.Memory@4.5.5[System.Buffers@4.5.1]]]"),
                    byBomFile(resolve(home.resolve("cache").toString())));
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    void packagesDirectoryGivenRelativeToTheProjectFolderIsFound() throws Exception {
        write(home.resolve(".nuget/packages/polly/7.2.4/polly.7.2.4.nupkg"), "polly nupkg");
        write("cache/polly/7.2.4/polly.nuspec", "<?xml version=\"1.0\"?><package><metadata><id>Polly</id><version>7.2.4</version>"
                + "<dependencies><dependency id=\"System.Memory\" version=\"4.5.5\"/></dependencies></metadata></package>");
        write("P/P.csproj", "<Project Sdk=\"Microsoft.NET.Sdk\"><ItemGroup><PackageReference Include=\"Polly\" Version=\"7.2.4\" /></ItemGroup></Project>");
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            assertEquals("[Polly@7.2.4[System.Memory@4.5.5]]", byBomFile(resolve("../cache")).get("P/P.csproj"));
        } finally {
            System.setProperty("user.home", userHome);
        }
    }
}
