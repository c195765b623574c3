/*
 * Builds a tree of npm dependency records from the package-lock.json that sits next to a given
 * package.json. collectDependencies finds the lock and may run the postinstall script;
 * extractDependencies then parses the lock and links each entry to its name and parent. Direct
 * dependencies come from package.json, plus linked workspaces for lockfile version 2.
 * buildTreeInPlace walks the lock breadth-first, resolves each entry's requires through the parent
 * chain and marks repeated entries as deduped clones, storing a DependencyInfo and flags on the
 * parsed lock objects. buildTree then copies that into the returned tree, dropping dev or deduped
 * entries as configured, and version 2 locks also queue SHA1 work on the downloader.
 */
package org.lorlerix.agent.dependency.resolver.js.npm;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.js.JsDownloader;
import org.lorlerix.agent.dependency.resolver.js.JsUtils;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.NpmLockJson;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.NpmPackageJson;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.PackageLockDependency;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.PackageLockWorkspace;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.logger.LoggerFactory;

public class NpmLockCollector {
    private static final Logger logger = LoggerFactory.getLogger(NpmLockCollector.class);
    public static final String POSTINSTALL = "postinstall";
    private final boolean includeDevDependencies;
    private final boolean removeDuplicates;
    /**
     * On Unix this is "/node_modules/"; extractPackageInfo uses its first occurrence to cut a
     * system path down to the key form of the lock's packages map.
     */
    public static final String NODE_IN_PATH = OsUtils.SYS_FILE_SEPARATOR + "node_modules" + OsUtils.SYS_FILE_SEPARATOR;
    private final JsDownloader downloader;
    private final boolean ignoreScripts;

    /* --- Constructors --- */

    public NpmLockCollector(Map<String, Object> properties, JsDownloader downloader) {
        // The properties map must hold Boolean values for all three keys; a missing key casts to
        // null and unboxing it into the boolean field throws NullPointerException.
        this.includeDevDependencies = (Boolean) properties.get("npm.includeDevDependencies");
        this.removeDuplicates = (Boolean) properties.get("npm.removeDuplicateDependencies");
        this.ignoreScripts = (Boolean) properties.get("npm.ignoreScripts");
        this.downloader = downloader;
    }

    /* --- Public methods --- */

    public List<DependencyInfo> collectDependencies(String packageJson, boolean quickMode) {
        logger.debug("NpmLockCollector - collectDependencies - Start, file:{}", packageJson);
        // Quick mode skips the scripts for this call only; npm.ignoreScripts skips them always.
        boolean skipScripts = ignoreScripts;
        if (quickMode) {
            skipScripts = true;
        }
        // The lock is only looked for in the same directory as package.json; no parent directories
        // are searched.
        String packageJsonParent = Paths.get(packageJson).getParent().toString();
        File packageLock = new File(packageJsonParent, "package-lock.json");
        if (!packageLock.exists()) {
            logger.debug("No lockfile was found in {}, using npm resolver", packageJsonParent);
            logger.debug("resolveLockFile flag was true, but the package-lock.json file at {} wasn't found. scanning the package.json file with the use of the node_modules directory",packageJsonParent);
            logger.debug("In order to generate the package-lock.json file and for better results, please run pre-step or run 'npm install' manually");
            // Null, not an empty list, tells the caller that no lock-based result exists.
            return null;
        }
        List<DependencyInfo> packageLockDeps = extractDependencies(packageLock, new File(packageJson), skipScripts);
        if (packageLockDeps == null) {
            logger.debug("NpmLockCollector - collectDependencies - End - failed");
            return null;
        }
        logger.debug("NpmLockCollector - collectDependencies - End");
        return packageLockDeps;
    }

    /* --- Private methods --- */

    private List<DependencyInfo> extractDependencies(File packageLock, File packageJson, boolean skipScripts) {
        String fileDirectory = packageJson.getParentFile().getAbsolutePath();
        logger.debug("parsing the package-lock.json file, found at {}", fileDirectory);

        if (!skipScripts) {
            // The postinstall script runs before the lock file is read, from the package.json
            // directory.
            runPostInstallScripts(packageJson, fileDirectory);
        }

        NpmLockJson lockJson = parsePackageLockFile(packageLock);
        // Only the top-level "dependencies" map is checked, so a lock whose map is missing or
        // empty yields null even if its "packages" map has entries.
        if (lockJson == null ||
                lockJson.getDependencies() == null ||
                lockJson.getDependencies().isEmpty()) {
            return null;
        }

        // Must run before the steps below: lookupDependency and buildDependencyInfo rely on the
        // names and parent links set here.
        enrichParsedLock(lockJson);

        List<PackageLockDependency> directsList = retrieveDirectDependencies(packageJson, lockJson);
        buildTreeInPlace(directsList, packageJson.getAbsolutePath());
        List<DependencyInfo> result = buildTree(directsList);
        // Only lockfileVersion 2 gets checksum enrichment, because it is the case where the
        // "packages" map is read by path.
        if (isLockfileVersion2(lockJson)) {
            // enrich in-place in dependencies tree
            enrichSha1LockFile(result, lockJson);
        }
        return result;
    }

    /**
     * Queues every node of the tree first, then starts the downloader's SHA1 collection once for
     * the whole batch.
     */
    private void enrichSha1LockFile(List<DependencyInfo> dependencies, NpmLockJson lockJson) {
        enrichSha1Npm7Lock(dependencies, lockJson);
        downloader.runSha1ThreadCollection();
    }

    /**
     * Walks the tree depth-first. A node whose system path maps to a "packages" entry is queued
     * with a minimal NpmPackageJson holding that entry's resolved URL and version and the node's
     * group id as name. Nodes without a system path, such as those whose package.json was not
     * found on disk, are only logged.
     */
    public void enrichSha1Npm7Lock(Collection<DependencyInfo> dependenciesTree, NpmLockJson lockfile) {
        Map<String, PackageLockWorkspace> packages = lockfile.getPackages();
        for (DependencyInfo dep : dependenciesTree) {
            String systemPath = dep.getSystemPath();
            PackageLockWorkspace pkgInfo = extractPackageInfo(systemPath, packages);
            if (pkgInfo != null) {
                NpmPackageJson pkg = new NpmPackageJson();
                pkg.setResolved(pkgInfo.getResolved());
                pkg.setName(dep.getGroupId());
                pkg.setVersion(pkgInfo.getVersion());
                downloader.addToSha1ThreadsCollection(dep, pkg);
            } else {
                logger.debug("Problem with resolved field of {}-{}", dep.getGroupId(), dep.getVersion());
            }

            // go over children in DFS mode
            Collection<DependencyInfo> children = dep.getChildren();
            if (!children.isEmpty()) {
                enrichSha1Npm7Lock(children, lockfile);
            }
        }
    }

    /**
     * Example on Unix: "/app/node_modules/a/package.json" has "/node_modules/" at index 4, so i is
     * 5. The length is 32, so j is 32 - 12 - 1 = 19, and the key is "node_modules/a". Nested paths
     * keep their inner node_modules segments, and backslashes become "/" so Windows paths match
     * the lock keys.
     */
    private PackageLockWorkspace extractPackageInfo(String systemPath, Map<String, PackageLockWorkspace> packages) {
        if (systemPath == null) {
            return null;
        }
        if ((systemPath.contains(NODE_IN_PATH)) &&
                (systemPath.endsWith(OsUtils.SYS_FILE_SEPARATOR + "package.json"))) {
            int i = systemPath.indexOf(NODE_IN_PATH) + 1; // 1 for SYS_FILE_SEPARATOR
            int j = systemPath.length() - "package.json".length() - 1; // 1 for SYS_FILE_SEPARATOR
            String relativeNodePath = systemPath.substring(i, j).replace("\\", "/");
            return packages.get(relativeNodePath);
        }
        return null;
    }

    /**
     * Only a script named exactly "postinstall" is run, through "npm run postinstall" in the
     * package.json directory; other scripts are ignored.
     */
    private void runPostInstallScripts(File packageJson, String fileDirectory) {
        NpmPackageJson npmPackageJson = JsUtils.parsePackageJson(packageJson);
        if (npmPackageJson == null || npmPackageJson.getScripts() == null) {
            return;
        }
        Map<String, String> scriptsMap = npmPackageJson.getScripts();
        if (scriptsMap.containsKey(POSTINSTALL)) {
            Command cmd = new Command(fileDirectory, JsUtils.NPM_COMMAND, "run", POSTINSTALL);
            cmd.execute();
        }
    }

    private NpmLockJson parsePackageLockFile(File lockFile) {
        NpmLockJson jsonLockFile = FilesUtils.mapFileToClass(lockFile, NpmLockJson.class);
        if (jsonLockFile != null) {
            // The root path is the directory holding the lock file.
            jsonLockFile.setRootPath(lockFile.getParent());
        }
        return jsonLockFile;
    }

    /**
     * The top-level map is wrapped in a synthetic parent whose name stays null. lookupDependency
     * reaches top-level entries through this parent, and buildDependencyInfo stops its
     * path-building loop at it.
     */
    private void enrichParsedLock(NpmLockJson npmLockJson) {
        PackageLockDependency parent = new PackageLockDependency();
        parent.setDependencies(npmLockJson.getDependencies());
        enrichParsedLock(parent);
    }

    /**
     * Recurses through nested "dependencies" maps, so every entry at any depth gets its map key as
     * name and its enclosing entry as lock parent.
     */
    private void enrichParsedLock(PackageLockDependency parent) {
        if (parent.getDependencies() == null) {
            return;
        }
        // names are kept as map keys, so set name for every dependency
        for (Map.Entry<String, PackageLockDependency> entry : parent.getDependencies().entrySet()) {
            String key = entry.getKey();
            PackageLockDependency child = entry.getValue();
            child.setName(key);
            child.setLockFileParent(parent);
            enrichParsedLock(child);
        }
    }

    /**
     * Names come from package.json, with dev dependencies only when configured, plus workspace
     * names for version 2 locks. They are sorted alphabetically so the order is stable, and names
     * missing from the top-level lock map are silently dropped.
     */
    private List<PackageLockDependency> retrieveDirectDependencies(File packageJsonFile, NpmLockJson lockFile) {
        List<PackageLockDependency> result = new LinkedList<>();
        NpmPackageJson npmPackageJson = JsUtils.parsePackageJson(packageJsonFile);
        Set<String> directs = JsUtils.extractJsonDependencyNames(npmPackageJson, includeDevDependencies);
        if (isLockfileVersion2(lockFile)) {
            Set<String> workspaceDirects = addWorkspacesAsDirects(lockFile);
            directs.addAll(workspaceDirects);
        }

        Map<String, PackageLockDependency> allDependencies = lockFile.getDependencies();
        List<String> directDeps = directs.stream().sorted().collect(Collectors.toList());
        for (String dependencyName : directDeps) {
            if (allDependencies.containsKey(dependencyName)) {
                result.add(allDependencies.get(dependencyName));
            }
        }
        return result;
    }

    /**
     * Entries flagged as links in the packages map have a resolved field that is itself a key into
     * the same map, pointing at the workspace folder's entry. That entry supplies the name when it
     * has one.
     */
    private Set<String> addWorkspacesAsDirects(NpmLockJson lockFile) {
        Set<String> result = new HashSet<>();
        Map<String, PackageLockWorkspace> packages = lockFile.getPackages();

        // get links
        Map<String, PackageLockWorkspace> workspaces = packages.entrySet().stream()
                .filter(workspaceLock -> workspaceLock.getValue().isLink())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // resolve names
        for (Map.Entry<String, PackageLockWorkspace> workspace: workspaces.entrySet()) {
            String resolved = workspace.getValue().getResolved();
            if (resolved == null) { // shouldn't happen
                continue;
            }
            PackageLockWorkspace packageLockWorkspace = packages.get(resolved);
            if (packageLockWorkspace == null) { // shouldn't happen
                continue;
            }

            String name = extractName(workspace.getKey(), resolved, packageLockWorkspace.getName());
            result.add(name);
        }

        return result;
    }

    /**
     * Fallback examples when the target entry has no name: key "node_modules/my-lib" gives
     * "my-lib"; any other key with resolved "packages/tools" gives the folder name "tools".
     */
    private String extractName(String workspace, String resolved, String name) {
        if (name == null) {
            if (workspace.startsWith("node_modules")) {
                name = workspace.substring("node_modules/".length());
            } else {
                name = new File(resolved).getName();
            }
        }
        return name;
    }

    private boolean isLockfileVersion2(NpmLockJson lockFile) {
        Integer lockfileVersion = lockFile.getLockfileVersion();
        // Versions 1 and 3, and a missing field, all count as false.
        boolean result = lockfileVersion != null && lockfileVersion == 2;
        logger.debug("isLockfileVersion2: {}", result);
        return result;
    }

    /**
     * Breadth-first expansion starting from the direct dependencies, sorted by name. "used" means
     * an entry is already attached somewhere in the tree, so it is attached for real only once and
     * later requirers get a deduped clone. "processed" makes sure each entry's requires are
     * expanded only once.
     */
    private void buildTreeInPlace(Collection<PackageLockDependency> directLockDeps, String dependencyFilePath) {
        List<PackageLockDependency> currentLevel = new LinkedList<>(directLockDeps);
        currentLevel.forEach(dep -> dep.setUsed(true));
        currentLevel.sort(Comparator.comparing(PackageLockDependency::getName));

        while (!currentLevel.isEmpty()) {
            List<PackageLockDependency> nextLevel = new LinkedList<>();
            for (PackageLockDependency pkg : currentLevel) {
                if (pkg.isProcessed()) {
                    continue;
                }
                pkg.setProcessed(true);
                buildDependencyInfo(pkg, dependencyFilePath);

                if (pkg.getRequires() != null) {
                    // get dependencies from parents closure
                    List<PackageLockDependency> children = lookupDependencies(pkg);

                    for (PackageLockDependency child : children) {
                        // The clone shares the original's DependencyInfo but carries its own
                        // deduped flag, so marking it never changes the original's place in the
                        // tree.
                        if (child.isUsed()) {
                            buildDependencyInfo(child, dependencyFilePath);
                            // create new dependency to offset in deduped mode
                            PackageLockDependency clone = new PackageLockDependency();
                            clone.setName(child.getName());
                            clone.setVersion(child.getVersion());
                            clone.setDependencyInfo(child.getDependencyInfo());
                            clone.setDev(child.getDev());
                            clone.setDeduped(true);
                            pkg.addActualDependencies(clone);
                        } else {
                            child.setUsed(true);
                            pkg.addActualDependencies(child);
                        }

                        // A child may be queued more than once in the same level, but the
                        // processed check at the top of the loop skips the repeats.
                        if (!child.isProcessed()) {
                            nextLevel.add(child);
                        }
                    }
                }
            }
            currentLevel = nextLevel;
        }
    }

    // TODO: should we check dependency checksum & system-path?
    private void buildDependencyInfo(PackageLockDependency lockDependency, String packageJsonPath) {
        if (lockDependency.getDependencyInfo() != null) {
            return;
        }

        String dependencyName = lockDependency.getName();
        String depVersion = lockDependency.getVersion();
        // The artifact id is name-version.tgz, for example "lodash-4.17.21.tgz".
        String artifactId = dependencyName + "-" + depVersion + ".tgz";
        DependencyInfo dependencyInfo = new DependencyInfo(dependencyName, artifactId, depVersion);
        dependencyInfo.setDependencyFile(packageJsonPath);
        dependencyInfo.setDependencyType(DependencyType.NPM);
        dependencyInfo.setOptional(lockDependency.isOptional());

        // Name and version are lowercased before the extra SHA1 is computed; a blank result leaves
        // both the field and the checksum map unchanged.
        String additionalSha1 = DependencyInfoUtils.calculateAdditionalSha1(dependencyInfo.getGroupId().toLowerCase(),
                dependencyInfo.getVersion().toLowerCase(), DependencyType.NPM);
        if (StringUtils.isNotBlank(additionalSha1)) {
            dependencyInfo.setAdditionalSha1(additionalSha1);
            dependencyInfo.addChecksum(ChecksumType.ADDITIONAL_SHA1, additionalSha1);
        }

        // Stored before the file check, so an entry whose package.json is missing still has a
        // DependencyInfo, just with no system path or filename.
        lockDependency.setDependencyInfo(dependencyInfo);
        Path systemPath = Paths.get(dependencyName, "package.json");
        PackageLockDependency parent = lockDependency.getLockFileParent();
        // The synthetic root built in enrichParsedLock has a null name, so the loop stops just
        // below it and never adds a prefix for it.
        while (parent != null && parent.getName() != null) { // stop at null as parents are padded
            // add prefixes to package.json path to create most accurate system path using lock parents chain
            systemPath = Paths.get(parent.getName(), "node_modules", systemPath.toString());
            parent = parent.getLockFileParent();
        }

        try {
            // build system-path
            String packageJsonParentPath = Paths.get(packageJsonPath).getParent().toString();
            String systemPathString = Paths.get(packageJsonParentPath, "node_modules", systemPath.toString()).toAbsolutePath().toString();
            File packageJsonFile = new File(systemPathString);
            if (!packageJsonFile.exists()) {
                logger.debug("Dependency {} file at {} wasn't found.", dependencyName, systemPath);
                // Leaving the system path unset here later makes enrichSha1Npm7Lock skip this
                // node.
                return;
            }

            dependencyInfo.setSystemPath(systemPathString);
            dependencyInfo.setFilename(systemPathString);

            checkAndUpdateCorrectVersion(lockDependency, depVersion, dependencyInfo, systemPathString); // additional actions in case of version url
        } catch (Exception e) {
            logger.debug("Error '{}' system-path and SHA1 extraction for Dependency {}@{}", e.getMessage(), dependencyName, depVersion);
        }
    }

    private void checkAndUpdateCorrectVersion(PackageLockDependency lockDependency, String depVersion, DependencyInfo dependencyInfo, String systemPathString) {
        // A lock version containing '/' is not a real version, so take the version from the installed package.json
        if (depVersion.contains("/")) {
            try {
                // The version read from the installed package.json replaces the lock value, and
                // the artifact id is rebuilt to match it; the groupId stays unchanged.
                NpmPackageJson npmPackageJson = JsUtils.parsePackageJson(new File(systemPathString));
                if (npmPackageJson != null && npmPackageJson.getVersion() != null) {
                    String baseComponentVersion = npmPackageJson.getVersion();
                    dependencyInfo.setVersion(baseComponentVersion);
                    dependencyInfo.setArtifactId(lockDependency.getName() + "-" + baseComponentVersion + ".tgz");
                }
            } catch (Exception e) {
                logger.debug("Unable to parse package.json file at:{} {}", systemPathString, e);
            }
        }
    }

    /**
     * Requires names that cannot be found anywhere in the parent chain are skipped, so the child
     * list can be shorter than the requires map.
     */
    private List<PackageLockDependency> lookupDependencies(PackageLockDependency pkg) {
        List<PackageLockDependency> result = new LinkedList<>();
        for (String req : pkg.getRequires().keySet()) {
            PackageLockDependency dep = lookupDependency(pkg, req);
            if (dep != null) {
                result.add(dep);
            }
        }
        return result;
    }

    /**
     * Nearest-ancestor search: it checks the entry's own nested dependencies, then each lock
     * parent's, up to the synthetic root holding the top-level map. Example: if "a" requires "c"
     * and only the top level has "c", the search goes from a to root and returns root's "c".
     */
    private PackageLockDependency lookupDependency(PackageLockDependency lookIn, String lookFor) {
        if (lookIn == null) {
            return null;
        }
        Map<String, PackageLockDependency> dependencies = lookIn.getDependencies();
        if (dependencies != null) {
            PackageLockDependency dep = dependencies.get(lookFor);
            if (dep != null) {
                return dep;
            }
        }
        return lookupDependency(lookIn.getLockFileParent(), lookFor);
    }

    /**
     * Direct entries filtered out as dev or deduped are dropped, together with everything below
     * them.
     */
    private List<DependencyInfo> buildTree(Collection<PackageLockDependency> directLockDeps) {
        List<DependencyInfo> result = new LinkedList<>();
        for (PackageLockDependency direct : directLockDeps) {
            DependencyInfo dep = buildTree(direct);
            if (dep != null) { // ignore filtered-out deps
                result.add(dep);
            }
        }
        return result;
    }

    // in order to present dev deps and dedupe correctly, we are creating a clone tree while ignoring unwanted deps
    private DependencyInfo buildTree(PackageLockDependency pkg) {
        // Filtering happens here and not during the in-place walk, so an excluded dev entry also
        // removes its whole subtree. Deduped clones have no actual dependencies, so keeping them
        // adds only a leaf.
        if ((!includeDevDependencies && pkg.getDev()) ||
                (removeDuplicates && pkg.isDeduped())) {
            return null;
        }

        DependencyInfo dependencyInfo = pkg.getDependencyInfo();
        // Works on a clone rather than the DependencyInfo shared by an entry and its deduped
        // clones, so the deduped flag set here applies only to this position in the tree.
        dependencyInfo = DependencyInfoUtils.shallowPartialClone(dependencyInfo);
        dependencyInfo.setDeduped(pkg.isDeduped());

        Collection<DependencyInfo> children = dependencyInfo.getChildren();
        for (PackageLockDependency child : pkg.getActualDependencies()) {
            DependencyInfo dep = buildTree(child);
            if (dep != null) {
                children.add(dep);
            }
        }

        return dependencyInfo;
    }
}
