/*
 * Finds npm packages that a project uses outside its own installed tree, from the global and local
 * module lists an ExternalDependencyExecutor reports for the project folder. getAnalysisModules
 * produces that ExternalDependencyResult, which resolveGlobalPackages and extractLocalJsons then
 * consume. Global packages are located by asking npm for its prefix and reading
 * <global>/node_modules/<module>/package.json. Each one becomes a direct dependency whose children
 * come from JsUtils.findChildrenPaths, and the whole set is assembled into a deduplicated tree.
 */
package org.lorlerix.agent.dependency.resolver.js.npm;

import java.io.File;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.js.JsUtils;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.NpmPackageJson;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.Constants;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.logger.LoggerFactory;

import lorlerix.analysis.vulnerabilities.ExternalDependencyExecutor;
import lorlerix.via.api.vulnerability.ExternalDependencyResult;

public class NpmAdditionalDependencies {
    private static final Logger logger = LoggerFactory.getLogger(NpmAdditionalDependencies.class);

    private static final String GET_ARGUMENT = "get";
    private static final String PREFIX_ARGUMENT = "prefix";

    /**
     * The three maps are keyed by each global package's folder and handed together to
     * buildHierarchyTreeDeduped; every package found is a direct dependency.
     */
    public Collection<DependencyInfo> resolveGlobalPackages(ExternalDependencyResult modules) {
        logger.debug("resolveGlobalPackages - START, modules size: {}", modules.getGlobalModules().size());
        List<DependencyInfo> dependencies = new LinkedList<>();
        Map<String, DependencyInfo> depInfos = new HashMap<>();
        Map<String, Set<String>> dep2Children = new HashMap<>();
        Set<String> directs = new HashSet<>();

        String globalDir = getNpmGlobalFolder();
        List<File> globalPackageJsons = extractGlobalJsons(modules, globalDir);
        // Empty when npm reports no prefix or none of the reported modules has a package.json in
        // the global folder.
        if (globalPackageJsons.isEmpty()) {
            logger.debug("resolveGlobalPackages - END, didn't find any global package.json files");
            return dependencies;
        }

        for (File file : globalPackageJsons) {
            String depPath = file.getParent();
            NpmPackageJson pj = JsUtils.parsePackageJson(file);

            // Invalid or unparsable package.json files are skipped and do not appear in the tree.
            if (pj != null && pj.isValid()) {
                Set<String> childrenPaths = JsUtils.findChildrenPaths(globalDir, pj, depPath);
                DependencyInfo di = JsUtils.createDependencyInfo(pj, file);

                depInfos.put(depPath, di);
                directs.add(depPath);
                dep2Children.put(depPath, childrenPaths);
            }
        }
        dependencies.addAll(DependencyInfoUtils.buildHierarchyTreeDeduped(directs, dep2Children, depInfos));

        logger.debug("resolveGlobalPackages - END, found {} direct dependencies", dependencies.size());
        return dependencies;
    }

    /**
     * Skips the module equal to the project folder by plain string comparison, so both must be in
     * the same path form. In other modules, package.json files are scanned outside node_modules
     * and each match is joined to its module folder.
     */
    public List<File> extractLocalJsons(File packageJsonFile, ExternalDependencyResult result) {
        List<File> localPackageJsons = new LinkedList<>();

        result.getLocalModules().forEach(module -> {
            if (!packageJsonFile.getParent().equals(module)) {
                FilesScanner fs = new FilesScanner();
                String[] directoryContent = fs.getDirectoryContent(module, new String[]{"package.json"},
                        new String[]{Constants.NODE_MODULES_PATTERN}, false, false, false);

                for (String packageJsonPath : directoryContent) {
                    localPackageJsons.add(new File(module, packageJsonPath));
                }
            }
        });
        return localPackageJsons;
    }

    /**
     * The executor is rooted at the folder holding the given package.json.
     */
    public ExternalDependencyResult getAnalysisModules(File packageJson) {
        ExternalDependencyExecutor analysis = new ExternalDependencyExecutor(
                packageJson.getParentFile().getPath(),
                "node_modules",
                ".js",
                logger);

        return analysis.getExternalDependencies();

    }

    private String[] getGlobalPathCommand() {
        return new String[]{JsUtils.NPM_COMMAND, "config", GET_ARGUMENT, PREFIX_ARGUMENT};
    }

    /**
     * The folder above the global node_modules, from the first output line of "npm config get
     * prefix"; null when the command prints nothing.
     */
    private String getNpmGlobalFolder() {
        String globalPath = null;
        // Runs in the current working directory; the first output line is taken as the prefix.
        Command cmd = new Command(".", getGlobalPathCommand());
        cmd.execute();
        List<String> lines = cmd.getOutputLines();
        if (lines.isEmpty()) {
            logger.debug("Couldn't find npm global path");
        } else {
            // npm keeps global packages in <prefix>/node_modules on Windows, <prefix>/lib/node_modules elsewhere
            globalPath = OsUtils.isWindows() ? lines.get(0) : Paths.get(lines.get(0), "lib").toString();
        }
        return globalPath;
    }

    private List<File> extractGlobalJsons(ExternalDependencyResult result, String globalPathDir) {
        List<File> globalPackageJsons = new LinkedList<>();
        // A blank global folder yields no files. Example: global folder /usr/local/lib and module
        // x give /usr/local/lib/node_modules/x/package.json, kept only if it exists.
        if (StringUtils.isNotBlank(globalPathDir)) {
            logger.debug("Found global path: {}", globalPathDir);
            result.getGlobalModules().forEach(globalDep -> {
                File file = Paths.get(globalPathDir, "node_modules", globalDep, "package.json").toFile();
                if (file.exists()) {
                    globalPackageJsons.add(file);
                }
            });
        }

        return globalPackageJsons;
    }
}
