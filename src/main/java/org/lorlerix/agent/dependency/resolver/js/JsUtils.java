/*
 * Static helpers for npm resolution that read package.json files into NpmPackageJson, expand
 * workspace declarations into member package.json paths, and turn parsed packages into
 * DependencyInfo entries of type NPM with checksums. Child locations are resolved the way node
 * looks up modules: first under the package's own node_modules, then in each enclosing
 * node_modules folder, and finally in the top-level node_modules. Direct and child dependencies
 * are both expressed as paths relative to a top folder, such as node_modules/a/node_modules/b, so
 * callers can join them into one tree. parsePackageJson is the shared entry point the other
 * methods use before reading names and dependency maps.
 */
package org.lorlerix.agent.dependency.resolver.js;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.NpmLsJson;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.NpmPackageJson;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.logger.LoggerFactory;

public class JsUtils {

    public static final String IGNORE_SCRIPTS = "--ignore-scripts";
    public static final int NODE_MODULES_LENGTH = 13;

    public static final String NPM_COMMAND = OsUtils.isWindows() ? "npm.cmd" : "npm";

    private static final Logger logger = LoggerFactory.getLogger(JsUtils.class);

    public static final String NPM_PACKAGE_FORMAT = "{0}-{1}.tgz";

    /**
     * String.matches must match the whole name, hence the leading and trailing ".*", so a name
     * containing even one of these characters matches.
     */
    private static final String NON_SAFE_CHARS_REGEX = ".*[\"<>#%{}|^~`\\[\\]].*";

    private JsUtils() {
        // private constructor for util
    }

    /**
     * Returns only the workspace member package.json paths declared by the given files, never the
     * inputs themselves; the set removes duplicates, and a file that fails to parse contributes
     * nothing.
     */
    public static Set<String> filterNpmWorkspaceBomFiles(Set<String> packageJsons) {
        // find workspace projects references in package.json files
        Set<String> workspacePackageJsons = new HashSet<>();
        for (String packageJson : packageJsons) {
            File pkgJson = new File(packageJson);

            NpmPackageJson npmPackageJson = parsePackageJson(pkgJson);
            Set<String> workspacesFromPackageJson = getWorkspacesFromPackageJson(pkgJson, npmPackageJson);
            if (!workspacesFromPackageJson.isEmpty()) {
                workspacePackageJsons.addAll(workspacesFromPackageJson);
            }
        }
        return workspacePackageJsons;
    }

    /**
     * Removal at each level happens before recursing, so the children of a removed deduped entry
     * are never visited.
     */
    public static void removeDeduped(Collection<DependencyInfo> result) {
        result.removeIf(DependencyInfo::isDeduped);
        for (DependencyInfo dep : result) {
            removeDeduped(dep.getChildren());
        }
    }

    /**
     * check if this is a workspace project
     * workspace/
     *     package.json ==> main project node_modules
     *     workspace-local-inner-project/
     *         package.json
     */
    public static Set<String> getWorkspacesFromPackageJson(File packageJson, NpmPackageJson npmPackageJson) {
        Set<String> result = new HashSet<>();
        String folder = packageJson.getParent();
        try {
            if (npmPackageJson != null) {
                List<String> workspaces = npmPackageJson.getWorkspaces();
                if (CollectionUtils.isNotEmpty(workspaces)) {
                    workspaces.forEach(workspace -> {
                        if (workspace.endsWith("*")) {
                            List<String> innerProject = getWorkspacesFromInnerProject(folder, workspace);
                            result.addAll(innerProject);
                        } else {
                            // Unlike the "*" branch, this path stays relative if the package.json
                            // path given was relative.
                            Path workspacePackageJson = Paths.get(folder, workspace, "package.json");
                            if (Files.exists(workspacePackageJson)) {
                                result.add(workspacePackageJson.toString());
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            logger.debug("Failed to get workspaces from {} got message:", packageJson.getPath(), e);
        }
        return result;
    }

    public static NpmPackageJson parsePackageJson(File projectPackageJson) {
        NpmPackageJson parsedPackageJson = FilesUtils.mapFileToClass(projectPackageJson, NpmPackageJson.class);
        // Only a valid parse is adjusted; an invalid or null result is returned unchanged, so
        // callers still check isValid.
        if (parsedPackageJson != null && parsedPackageJson.isValid()) {

            // Replace a package name containing non-safe characters with its folder name.
            String name = parsedPackageJson.getName();
            // Example: a name "a|b" in folder node_modules/ab becomes "$ab".
            if (name.matches(NON_SAFE_CHARS_REGEX)) {
                String dependencyFolderName = projectPackageJson.getParentFile().getName();
                parsedPackageJson.setName("$" + dependencyFolderName);
            }

            // A missing shasum is only logged; the checksum can still be filled later from the
            // lock file's resolved URL.
            if (parsedPackageJson.getSha1() == null) {
                logger.debug("shasum not found in file {}", projectPackageJson.getPath());
            }

        }
        return parsedPackageJson;
    }

    /**
     * Returns null on a parse failure, which callers must check.
     */
    public static NpmLsJson parseNpmLsOutput(File outputFile) {
        NpmLsJson result = FilesUtils.mapFileToClass(outputFile, NpmLsJson.class);
        if (result == null) {
            logger.error("error parsing npm ls output");
        }
        return result;
    }

    private static List<String> getWorkspacesFromInnerProject(String mainFolder, String workspace) {

        String workspaceWithoutAsterisk = workspace.substring(0, workspace.length() - 1);
        File folder = new File(mainFolder, workspaceWithoutAsterisk);
        File[] files = folder.listFiles();
        List<String> workspaceFiles = new LinkedList<>();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    File packageJsonWorkspace = new File(file.getAbsolutePath(), "package.json");
                    if (packageJsonWorkspace.exists()) {
                        workspaceFiles.add(packageJsonWorkspace.getAbsolutePath());
                    }
                }
            }
        }

        return workspaceFiles;
    }

    /**
     * Workspace paths are canonicalized but candidates are only normalized by Paths.get, so a
     * candidate is dropped only when its string equals a canonical path; unresolvable workspace
     * paths become null and match nothing. With no workspaces the input set itself is returned.
     */
    public static Set<String> removeWorkspaces(Set<String> jsons, Set<String> workspaceJsons) {
        if (workspaceJsons != null && !workspaceJsons.isEmpty()) {
            List<String> workspacePkgJsons = workspaceJsons.stream()
                    .map(path -> {
                        try {
                            return new File(path).getCanonicalPath();
                        } catch (IOException e) {
                            logger.debug("Canonical path could not be found for {}", path, e);
                            return null;
                        }
                    }).collect(Collectors.toList());
            return jsons.stream()
                    .filter(file -> !workspacePkgJsons.contains(Paths.get(file).toString()))
                    .collect(Collectors.toSet());
        } else {
            return jsons;
        }
    }

    /**
     * Null inputs give null. Example: name "a" and version "1.0.0" give the file name
     * "a-1.0.0.tgz".
     */
    public static DependencyInfo createDependencyInfo(NpmPackageJson npmPackageJson, File jsonFullPath) {
        if (npmPackageJson == null || jsonFullPath == null) {
            return null;
        }

        String name = npmPackageJson.getName();
        String version = npmPackageJson.getVersion();
        String fileName = MessageFormat.format(NPM_PACKAGE_FORMAT, name, version);
        DependencyInfo dependency = new DependencyInfo(name, fileName, version);
        dependency.setSystemPath(jsonFullPath.getPath());
        dependency.setFilename(fileName);
        dependency.setSha1(npmPackageJson.getSha1());
        dependency.setDependencyType(DependencyType.NPM);

        addAdditionalSha1(dependency);
        return dependency;
    }

    /**
     * The extra checksum is computed from the lowercased group id and version; any failure, such
     * as a null version, is logged and leaves the dependency without it.
     */
    private static void addAdditionalSha1(DependencyInfo di) {
        try {
            String additionalSha1 = DependencyInfoUtils.calculateAdditionalSha1(di.getGroupId().toLowerCase(), di.getVersion().toLowerCase(),
                    DependencyType.NPM);
            if (StringUtils.isNotBlank(additionalSha1)) {
                di.setAdditionalSha1(additionalSha1);
                di.addChecksum(ChecksumType.ADDITIONAL_SHA1, additionalSha1);
            }
        } catch (Exception e) {
            logger.debug("Failed to calculate additional sha1 of: {}", di.getArtifactId());
        }
    }

    /**
     * Names from all sections are unioned, so a package listed both as a regular and as an
     * optional dependency appears once.
     */
    public static Set<String> extractJsonDependencyNames(NpmPackageJson pj, boolean includeDevDependencies) {
        Set<String> result = new HashSet<>();
        if (pj != null) {
            result.addAll(pj.getDependencies().keySet());
            result.addAll(pj.getOptionalDependencies().keySet());
            if (includeDevDependencies) {
                result.addAll(pj.getDevDependencies().keySet());
            }
        }
        return result;
    }

    /**
     * Later putAll calls win: a name in both dependencies and optionalDependencies keeps the
     * optional range, and dev ranges override both when included.
     */
    public static Map<String, String> extractJsonDependencies(NpmPackageJson pj, boolean includeDevDependencies) {
        Map<String, String> result = new HashMap<>();
        if (pj != null) {
            result.putAll(pj.getDependencies());
            result.putAll(pj.getOptionalDependencies());
            if (includeDevDependencies) {
                result.putAll(pj.getDevDependencies());
            }
        }
        return result;
    }

    /**
     * Passes false, so dev dependencies of installed packages are never followed; the result is
     * sorted into a LinkedHashSet to give a stable order.
     */
    public static Set<String> findChildrenPaths(String topFolder, NpmPackageJson npmPackageJson, String path) {
        Set<String> childrenNames = JsUtils.extractJsonDependencyNames(npmPackageJson, false);
        Set<String> childrenPaths = new HashSet<>();
        for (String child : childrenNames) {
            childrenPaths.add(lookUpChildPath(topFolder, child, path));
        }
        return childrenPaths.stream().sorted().collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Trace with path node_modules/a/node_modules/b and child c: it checks
     * topFolder/node_modules/a/node_modules/b/node_modules/c, then
     * topFolder/node_modules/a/node_modules/c, and when the parent lookup returns null it falls
     * back to node_modules/c, even if that folder does not exist.
     */
    private static String lookUpChildPath(String topFolder, String child, String path) {
        Path childPath = Paths.get(topFolder, path, "node_modules", child);
        String result;
        if (Files.exists(childPath)) {
            result = Paths.get(path, "node_modules", child).toString();
        } else {
            Path parentPackage = lookUpParentNodeModules(path);
            if (parentPackage != null) {
                return lookUpChildPath(topFolder, child, parentPackage.toString());
            }
            result = Paths.get("node_modules", child).toString();
        }
        return result;
    }

    /**
     * Path.endsWith compares whole name elements, so a folder such as my_node_modules does not
     * count; a relative path starting at node_modules ends the walk with null.
     */
    private static Path lookUpParentNodeModules(String path) {
        if (path == null) {
            return null;
        }
        Path parent = Paths.get(path).getParent();
        if (parent == null) {
            return null;
        }
        if (parent.endsWith("node_modules")) {
            return parent.getParent();
        } else {
            return lookUpParentNodeModules(parent.toString());
        }
    }

    /**
     * Direct dependencies become "node_modules/<name>" paths, and workspace members are added in
     * the same form, so they are treated as direct dependencies too.
     */
    public static Set<String> retrieveDirectDependencies(File pjFile, boolean includeDevDependencies) {
        NpmPackageJson pj = parsePackageJson(pjFile);
        Set<String> jsonChildren = extractJsonDependencyNames(pj, includeDevDependencies);

        Set<String> result = jsonChildren.stream().map(name -> Paths.get("node_modules", name).toString()).collect(Collectors.toSet());
        Set<String> workspacePackageJsons = getWorkspacesFromPackageJson(pjFile, pj);
        Set<String> workspaceDirects = workspacePackageJsons.stream().map(JsUtils::extractWorkspaceNodePath).collect(Collectors.toSet());
        result.addAll(workspaceDirects);
        return result.stream().sorted().collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static String extractWorkspaceNodePath(String workspace) {
        File jsonFile = new File(workspace);
        // The folder name is the fallback; a declared name is split on "/" so "@scope/pkg" becomes
        // node_modules/@scope/pkg with the platform separator, and a name that parsePackageJson
        // replaced keeps its "$" prefix.
        String[] folderName = {jsonFile.getParentFile().getName()};
        NpmPackageJson json = parsePackageJson(jsonFile);
        if (json != null && StringUtils.isNotEmpty(json.getName())) {
            folderName = json.getName().split("/");
        }

        return Paths.get("node_modules", folderName).toString();
    }

    /**
     * Both maps are keyed by the same relative node path. A known sha1 is recorded against its
     * resolved URL, otherwise a stub package carrying the URL, name and version is queued for
     * download; the caller must then run the queued jobs. Missing or blank URLs are only logged.
     */
    public static void enrichSha1Npm7(Map<String, DependencyInfo> key2dep, Map<String, String> keyToResolved, JsDownloader downloader) {
        for (Map.Entry<String, DependencyInfo> entry : key2dep.entrySet()) {
            String nodePath = entry.getKey();
            DependencyInfo dep = entry.getValue();
            String resolved = keyToResolved.get(nodePath);
            if (StringUtils.isNotBlank(resolved)) {
                NpmPackageJson pkg = new NpmPackageJson();
                pkg.setResolved(resolved);
                pkg.setName(dep.getGroupId());
                pkg.setVersion(dep.getVersion());
                String sha1 = dep.getSha1();
                if (StringUtils.isNotBlank(sha1)) {
                    downloader.addToDiscoveredSha1(resolved, sha1);
                } else {
                    downloader.addToSha1ThreadsCollection(dep, pkg);
                }
            } else {
                logger.debug("Problem with resolved field of {}-{}", dep.getGroupId(), dep.getVersion());
            }
        }
    }
}
