package org.lorlerix.agent.dependency.resolver.go.modules;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolution.IResolverQuick;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.agent.dependency.resolver.go.GoUtils;
import org.lorlerix.agent.dependency.resolver.go.modules.model.GoModule;
import org.lorlerix.agent.dependency.resolver.go.modules.model.GoPackage;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.FailErrorLevelHandler;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Resolves Go dependencies based on a 'go.mod' file and using 'go list -deps' command to get get actual modules as dependencies.
 */
@EnableRecommendation(prefix = "go")
@EnableDependencyResolver(enableFlags = "go.modules.resolveDependencies")
public class GoModulesDependencyManager extends AbstractDependencyResolver implements IResolverQuick {

    /* --- Static members --- */

    private static final Logger logger = LoggerFactory.getLogger(GoModulesDependencyManager.class);
    private static final Logger quickModeLogger = LoggerFactory.getLogger("quick_mode_logger");

    private static final String GO_PRE_STEP_FAILED = "go.modules.runPreStep=true but command failed";
    private static final String DOWNLOAD = "download";
    private static final String GO_MODULES = "GO_MODULES";

    /* --- Members --- */

    private boolean runPrepStep = false;
    private final boolean ignoreSourceFiles;
    private final boolean removeDuplicateDependencies;
    private final boolean includeTestDependencies;

    /* --- Constructors --- */

    public GoModulesDependencyManager() {
        ignoreSourceFiles = true;
        removeDuplicateDependencies = true;
        includeTestDependencies = false;
    }

    public GoModulesDependencyManager(Map<String, Object> properties) {
        // Each of the four keys must be present and hold a Boolean, because unboxing a missing or
        // null value into a boolean field throws NullPointerException.
        runPrepStep = (Boolean) properties.get("go.modules.runPreStep");
        ignoreSourceFiles = (Boolean) properties.get("go.modules.ignoreSourceFiles");
        removeDuplicateDependencies = (Boolean) properties.get("go.modules.removeDuplicateDependencies");
        includeTestDependencies = (Boolean) properties.get("go.modules.includeTestDependencies");
    }


    /* --- Override methods --- */

    @Override
    public DependencyType getDependencyType() {
        return DependencyType.GO;
    }

    @Override
    public String getDependencyTypeName() {
        return DependencyType.GO.name();
    }

    @Override
    public String getPackageManager() {
        return GO_MODULES;
    }

    @Override
    public Collection<String> getManifestFiles() {
        return Collections.singleton("go.mod");
    }

    @Override
    public String[] getBomPattern() {
        return new String[]{"**/go.mod"};
    }

    @Override
    public Collection<String> getExcludesOfManifestScan() {
        // Vendored copies of dependencies are not scanned for further go.mod files.
        return Collections.singleton("**/vendor/**");
    }

    @Override
    protected Collection<String> getLanguageExcludes() {
        // Returning null adds no language-specific excludes.
        return null;
    }

    @Override
    public Collection<String> getSourceFileExtensions() {
        return Collections.singleton(".go");
    }

    @Override
    public String[] getValidateCommandParams() {
        return new String[]{"go", "version"};
    }

    @Override
    public Collection<String> getRecommendationIncludes() {
        return Collections.emptyList();
    }

    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
        String modFile = OsUtils.SYS_FILE_SEPARATOR + "go.mod";

        Iterator<String> iterator = filesSet.iterator();
        if (iterator.hasNext()) {
            String filePath = iterator.next();
            // The separator prefix matches a file named exactly go.mod and not one such as
            // "xgo.mod". Only the first path returned by the set's iterator is checked.
            if (filePath.endsWith(modFile)) {
                // putIfAbsent leaves any value the user already set unchanged.
                params.putIfAbsent("go.modules.resolveDependencies", true);
                logger.info("{} file/folder detected", "go.mod");
            }
        }
    }

    @Override
    public ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) {
        logger.info("GoModulesDependencyManager - resolveDependencies - START - {}", topLevelFolder);
        quickModeLogger.debug("Go - resolving: {}", topLevelFolder);
        // The tree is resolved only from the go.mod in topLevelFolder, whatever other paths
        // bomFiles holds.
        String bomPath = Paths.get(topLevelFolder, "go.mod").toAbsolutePath().toString();

        // TODO: handle multi-module scenario
        if (bomFiles.size() > 1) {
            logger.warn("Unhandled multi-module case found!");
            bomFiles.forEach(logger::debug);
        }

        Collection<DependencyInfo> dependencies = new LinkedList<>();
        Set<String> excludes = new HashSet<>();
        // With ignoreSourceFiles set, .go files are excluded from the result so that they are not
        // also reported as source files.
        if (ignoreSourceFiles) {
            excludes.add("**/*.go");
        }

        // Check environment
        if (isEnvironmentValid()) {
            handlePrepStep(topLevelFolder);
            File outputFile = runGoListCommand(topLevelFolder);
            if (outputFile != null) {
                // If 'go list' fails, dependencies stays an empty list and is still returned.
                dependencies = buildDependencyTree(outputFile, bomPath);
            }
            logger.info("GoModulesDependencyManager - resolveDependencies - END - tree size: {}", DependencyInfoUtils.countTreeSize(dependencies));
        }

        // The result is built even when the environment check fails, with an empty dependency list
        // and the exclude patterns.
        return new ResolutionResult(dependencies, excludes, getDependencyType(), topLevelFolder);
    }

    private boolean isEnvironmentValid() {
        String errMsg;
        if (!isPackageManagerInstalled(".")) {
            errMsg = "Go is not installed";
        } else if (!"off".equals(GoUtils.getEnvVariableGo111Module())) {
            return true;
        } else {
            errMsg = "GO111MODULES is set to 'off'";
        }
        logger.warn("GoModulesDependencyManager - resolveDependencies - {}, resolution skipped", errMsg);
        logger.info("GoModulesDependencyManager - resolveDependencies - END");
        quickModeLogger.warn("Errors occurred during Go Modules resolution");
        quickModeLogger.error(errMsg);
        // The environment failure is reported at "error" level, and the caller still receives an
        // empty result.
        FailErrorLevelHandler.getInstance().handleFailErrorLevel("", logger, "error");
        return false;
    }

    @Override
    public ResolutionResult resolveInQuickMode(String projectFolder, String topLevelFolder, Set<String> bomFiles) {
        // This change stays on the instance, so any later resolveDependencies call on the same
        // object also skips 'go mod download'.
        runPrepStep = false; // skip prep step
        ResolutionResult resolutionResult = null;
        try {
            resolutionResult = resolveDependencies(projectFolder, topLevelFolder, bomFiles);
        } catch (Exception e) {
            quickModeLogger.warn("Errors occurred during Go Modules resolution");
            quickModeLogger.error("Errors occurred during Go Modules resolution", e);
            logger.error("Failed to run Go Modules resolution", e);
        }
        // Stays null when resolution throws, so callers must handle a null result in quick mode.
        return resolutionResult;
    }

    @Override
    public boolean packageManagerExists() {
        return isPackageManagerInstalled(".");
    }


    /* --- Private methods --- */

    private void handlePrepStep(String dir) {
        // The download step runs only when go.modules.runPreStep was true at construction and
        // quick mode has not cleared it.
        if (!runPrepStep) {
            return;
        }
        logger.debug("GoModulesDependencyManager - handlePrepStep - START - '{}'", dir);
        Command cmd = new Command(dir, "go", "mod", DOWNLOAD);
        boolean passed = cmd.execute();
        if (!passed) {
            // A failed download goes to the fail-level handler, and resolution then carries on
            // with 'go list'.
            failErrorLevelHandler.handleFailErrorLevel(GO_PRE_STEP_FAILED, logger, "preStep");
        }
        logger.debug("GoModulesDependencyManager - handlePrepStep - END - status: {}, '{}'", passed, dir);
    }

    private File runGoListCommand(String directory) {
        logger.debug("GoModulesDependencyManager - runGoListCommand - START - '{}'", directory);
        File result = null;
        Command cmd = new Command(directory, "go", "list", "-deps", "-json", "all");
        // Output is not printed; it is read back from the command's output file.
        cmd.setPrintOutput(false);
        if (cmd.execute()) {
            // The output file is used only when the command reports success; otherwise null is
            // returned.
            result = cmd.getOutputFile();
        } else {
            quickModeLogger.warn("Errors occurred during Go Modules resolution");
            quickModeLogger.error("failure during execution of 'go list -deps -json all'");
        }
        logger.debug("GoModulesDependencyManager - runGoListCommand - END - status:'{}'", !cmd.isErrorInProcess());
        return result;
    }

    /* --- Package-Level-Access methods ---*/

    /**
     * 1. first create Collection/Map of 'Packages
     * 2. go.mod - directly required as indirect are excluded
     * 3. take all direct packages from go.mod and 'go list deps' output
     * 4. take all imported child packages a take the module for each package.
     * 5. recursively create a DependencyInfo Tree
     */
    Collection<DependencyInfo> buildDependencyTree(File outputFile, String bomPath) {
        logger.debug("GoModulesDependencyManager - buildDependencyTree - START - '{}'", outputFile);

        // build mapping of package path to GoPackage
        Map<String, GoPackage> packagesMap = parseGoListOutput(outputFile);
        // skip all packages without a module
        packagesMap = clean(packagesMap);
        // 'go list -deps' returns direct only plus testimports and go.mod does not have the information of which ones are direct at test and production.
        Set<String> directDeps = extractDirectModules(packagesMap);
        // parent-child
        Map<String, String> p2m = getPackages2Modules(packagesMap);
        Map<String, Set<String>> depsToChildren = extractModulesToChildModules(packagesMap, p2m);
        // The main module never gets an entry here, so it never appears as a node in the tree.
        Map<String, DependencyInfo> allDeps = buildAllDependencies(packagesMap, bomPath);

        if (!includeTestDependencies) {
            // A module is dropped only if no package imports it outside tests. For example, a
            // module seen in TestImports and in Imports is kept, while one seen only in
            // XTestImports is removed.
            Set<String> testOnlyModules = getTestOnlyModules(packagesMap, p2m);
            // remove test only modules from allDeps
            testOnlyModules.forEach(allDeps::remove);
        }

        Collection<DependencyInfo> result;
        if (removeDuplicateDependencies) {
            result = DependencyInfoUtils.buildHierarchyTreeDeduped(directDeps, depsToChildren, allDeps);
        } else {
            result = DependencyInfoUtils.buildHierarchyTreeFull(directDeps, depsToChildren, allDeps);
        }

        logger.debug("GoModulesDependencyManager - buildDependencyTree - END - '{}'", DependencyInfoUtils.countTreeSize(result));
        return result;
    }

    Map<String, GoPackage> parseGoListOutput(File depsJsonFile) {
        logger.debug("GoModulesDependencyManager - runGoListCommand - START - '{}'", depsJsonFile);
        Map<String, GoPackage> result = new HashMap<>();
        // A null file gives an empty map, which leads to an empty dependency tree.
        if (depsJsonFile == null) {
            return result;
        }

        // create an object mapper instance.
        ObjectMapper om = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        JsonFactory factory = new JsonFactory(om);
        try (JsonParser parser = factory.createParser(depsJsonFile)) {
            // output has no array, just package after package, so need to parse like this
            Iterator<GoPackage> itr = parser.readValuesAs(GoPackage.class);
            while (itr.hasNext()) {
                GoPackage pkg = itr.next();
                // mapping
                result.put(pkg.getImportPath(), pkg);
            }
        } catch (IOException e) {
            logger.error("GoModulesDependencyManager - runGoListCommand - exception: {}", e.getMessage());
            logger.debug("GoModulesDependencyManager - runGoListCommand - exception:", e);
            quickModeLogger.warn("Errors occurred during Go Modules resolution");
        }
        logger.debug("GoModulesDependencyManager - runGoListCommand - END - result size: {}", result.size());
        return result;
    }

    /**
     * Provided packagesMap gets cleaned from all Packages without a module.
     */
    Map<String, GoPackage> clean(Map<String, GoPackage> packagesMap) {
        Map<String, GoPackage> result = new HashMap<>();
        packagesMap.forEach((key, val) -> {
            if (val.getModule() != null) {
                result.put(key, val);
            }
        });
        return result;
    }

    /**
     * This methods takes all packages imported by go.mod directly
     * <p>
     * case 1: Main Module
     * <pre>
     *     "Module": {
     *             "Main": true
     *         },
     * </pre>
     * case 2: Main Module, but package is part of the module source
     * <pre>
     * {
     * 	"ImportPath": "github.com/gin-gonic/gin/binding",
     * 	"Name": "binding",
     * 	"Imports": ["encoding/json", "encoding/xml", "errors", "fmt", "net/http", "reflect", "strings", "sync", "github.com/gin-gonic/gin/internal/json", "github.com/gin-gonic/gin/render"],
     * 	"Standard": false,
     * 	"Module": {
     * 		"Path": "github.com/gin-gonic/gin",
     * 		"Version": "v1.6.3",
     * 		"Time": "2020-06-19T19:42:14Z",
     * 		"Indirect": true,
     * 		"GoVersion": "1.13"
     *        },
     * 	"GoFiles": ["binding.go", "default_validator.go", "form.go", "form_mapping.go", "json.go", "msgpack.go", "multipart_form_mapping.go", "protobuf.go", "query.go", "uri.go", "xml.go", "yaml.go"],
     * 	"XTestImports": ["bytes", "encoding/hex", "fmt", "mime/multipart", "net/http", "net/textproto", "net/url", "strings", "testing", "time", "os"],
     * 	"TestGoFiles": ["binding_test.go", "default_validator_test.go", "form_mapping_test.go", "form_test.go", "json_test.go", "msgpack_test.go", "multipart_form_mapping_test.go", "protobuf_test.go", "query_test.go", "uri_test.go", "xml_test.go", "yaml_test.go"],
     * 	"XTestGoFiles": ["benchmark_test.go"]
     * }
     * </pre>
     * case 3: Third Party Package
     * <pre>
     *     "Name": "systray",
     *     "ImportPath": "github.com/getlantern/systray",
     *     "Imports": ["fmt", "io/ioutil", "os", "os/exec", "path", "path/filepath", "github.com/cratonica/2goarray", "github.com/getlantern/go-crash", "github.com/getlantern/golog", "github.com/getlantern/hex", "github.com/getlantern/systray/example/icon", "github.com/skratchdot/open-golang/open"],
     *     "Standard": false,
     *     "Module": {
     *         "Path": "github.com/getlantern/systray",
     *         "Version": "v1.1.0",
     *         "Time": "2020-06-18T20:02:15Z",
     *         "GoVersion": "1.11"
     * </pre>
     */
    Set<String> extractDirectModules(Map<String, GoPackage> packages) {
        logger.debug("GoModulesDependencyManager - extractDirectModules - START - package: {}", packages.size());
        Set<String> direct = new HashSet<>();
        // everything that is not the main module and not indirect is a direct dependency
        for (GoPackage p : packages.values()) {
            // Direct means every non-main module whose Indirect flag is false. This relies on
            // clean() having removed packages without a module.
            if (!p.getModule().isMain() && !p.getModule().isIndirect()) {
                direct.add(p.getModule().getPath());
            }
        }
        logger.debug("GoModulesDependencyManager - extractDirectModules - END - modules: {}", direct.size());
        return direct;
    }

    /**
     * Returns mapping of all Packages to their Modules.
     */
    Map<String, String> getPackages2Modules(Map<String, GoPackage> packages) {
        // map all packages to modules
        Map<String, String> p2m = new HashMap<>();
        for (Map.Entry<String, GoPackage> entry : packages.entrySet()) {
            GoModule m = entry.getValue().getModule();
            // A replaced module keeps its declared path, the key of the direct set and of allDeps.
            p2m.put(entry.getKey(), m.getPath());
        }
        return p2m;
    }

    /**
     * Returns mapping of a Module's path to children via the imported packages
     */
    Map<String, Set<String>> extractModulesToChildModules(Map<String, GoPackage> packages, Map<String, String> p2m) {
        logger.debug("GoModulesDependencyManager - extractModulesToChildModules - START - {}", packages.size());
        // map all packages to modules
        Map<String, Set<String>> result = new HashMap<>();

        //iterate over packages
        for (Map.Entry<String, GoPackage> entry : packages.entrySet()) {

            // get the module path for the current package
            GoPackage pkg = entry.getValue();
            // This key is the declared module path, even when the module is replaced, like the
            // children added below from p2m.
            String mPath = pkg.getModule().getPath();
            // prepare mapping
            Set<String> children = result.computeIfAbsent(mPath, p -> new HashSet<>());

            // collect all imports. We don't care if they are test or real
            Set<String> allChildren = new HashSet<>();
            // Each import list may be null in the parsed output, so each one is checked on its
            // own.
            if (pkg.getImports() != null) {
                allChildren.addAll(pkg.getImports());
            }
            if (pkg.getTestImports() != null) {
                allChildren.addAll(pkg.getTestImports());
            }
            if (pkg.getXTestImports() != null) {
                allChildren.addAll(pkg.getXTestImports());
            }

            for (String c : allChildren) {
                // Imports that are not in the cleaned map, such as standard-library packages, have
                // no entry here and are skipped.
                String parentModule = p2m.get(c);
                // skip 'self' (dependencies between packages of the same module) and unknown packages (not contained in the package map)
                if (parentModule != null && !mPath.equals(parentModule)) {
                    children.add(parentModule);
                }
            }
        }
        logger.debug("GoModulesDependencyManager - extractModulesToChildModules - END - result: {}", result.size());
        return result;
    }

    Map<String, DependencyInfo> buildAllDependencies(Map<String, GoPackage> packagesMap, String bomPath) {
        logger.debug("GoModulesDependencyManager - buildAllDependencies - START");
        Map<String, DependencyInfo> all = new HashMap<>();

        // for each package
        for (GoPackage pkg : packagesMap.values()) {
            // check the module and add it to the dependencies if not done so already
            GoModule m = pkg.getModule();

            // skip main module and already processed modules
            String key = m.getPath();
            if (m.isMain() || all.containsKey(key)) {
                continue;
            }

            // if a module is replaced, use the new module for creating
            if (m.getReplace() != null && StringUtils.isNotBlank(m.getReplace().getVersion())) {
                m = m.getReplace();
            }

            // create dependency info, keyed by the declared path
            DependencyInfo dep = GoUtils.createDependencyInfo(m.getPath(), m.getVersion());
            dep.setDependencyFile(bomPath);
            all.put(key, dep);
        }
        logger.debug("GoModulesDependencyManager - buildAllDependencies - END - found: {}", all.size());
        return all;
    }

    Set<String> getTestOnlyModules(Map<String, GoPackage> packages, Map<String, String> p2m) {
        logger.debug("GoModulesDependencyManager - getTestOnlyModules - START");
        Set<String> allImports = new HashSet<>();
        Set<String> allTestImports = new HashSet<>();

        // all imports across all packages
        for (Map.Entry<String, GoPackage> entry : packages.entrySet()) {
            // get Packages for all imports
            GoPackage p = entry.getValue();
            if (p.getImports() != null) {
                p.getImports().forEach(path -> {
                    String m = p2m.get(path);
                    if (m != null) {
                        allImports.add(m);
                    }
                });
            }
            if (p.getTestImports() != null) {
                p.getTestImports().forEach(path -> {
                    String m = p2m.get(path);
                    if (m != null) {
                        allTestImports.add(m);
                    }
                });
            }
            if (p.getXTestImports() != null) {
                p.getXTestImports().forEach(path -> {
                    String m = p2m.get(path);
                    if (m != null) {
                        allTestImports.add(m);
                    }
                });
            }
        }

        // those modules that are used only for testing
        Set<String> result = allTestImports.stream().filter(ti -> !allImports.contains(ti)).collect(Collectors.toSet());
        logger.debug("GoModulesDependencyManager - getTestOnlyModules - END - result: {}", result.size());
        return result;
    }

}
