/*
 * Turns a project's package.json and its yarn.lock into a dependency tree, and can also run yarn
 * install in a separate step. collectDependencies takes the direct dependencies and any workspace
 * packages from package.json, and treats the workspaces as direct too. It then maps every
 * yarn.lock header to a node keyed name@range, whose children are keyed the same way. These two
 * maps go to a shared builder that links the nodes into a tree, starting from the direct keys.
 * Optional direct dependencies are flagged before the tree is built, and repeated name and version
 * pairs can be dropped afterwards.
 */
package org.lorlerix.agent.dependency.resolver.js.yarn;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.js.JsUtils;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.NpmPackageJson;
import org.lorlerix.agent.dependency.resolver.js.yarn.dto.YarnDescriptor;
import org.lorlerix.agent.dependency.resolver.js.yarn.dto.YarnLockFile;
import org.lorlerix.agent.dependency.resolver.js.yarn.dto.YarnLockSection;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Builds dependencies tree from yarn.lock file on the file system.
 */
public class YarnLockCollector {

    private final Logger logger = LoggerFactory.getLogger(YarnLockCollector.class);

    private final boolean includeDevDependencies;
    private final boolean removeDuplicates;
    private final boolean frozenLockfile;
    private final boolean ignoreScripts;

    private static final String YARN_FROZEN_LOCKFILE = "--frozen-lockfile";

    private static final String YARN_COMMAND = OsUtils.isWindows() ? "yarn.cmd" : "yarn";

    /**
     * Each value is cast to Boolean and unboxed into a primitive field, so all four keys must be
     * present with Boolean values or the constructor throws.
     */
    public YarnLockCollector(Map<String, Object> properties) {
        this.frozenLockfile = (Boolean) properties.get("npm.yarn.frozenLockfile");
        this.ignoreScripts = (Boolean) properties.get("npm.ignoreScripts");
        this.includeDevDependencies = (Boolean) properties.get("npm.includeDevDependencies");
        this.removeDuplicates = (Boolean) properties.get("npm.removeDuplicateDependencies");
    }

    public List<DependencyInfo> collectDependencies(String topFolder, String packageJson) {

        // Links each key to its children's keys; the tree builder follows these links from the
        // direct keys.
        Map<String, Set<String>> dep2children = new HashMap<>();
        // A later put with an identical key replaces the earlier node, so a lock entry overrides a
        // workspace whose name@version equals its name@range.
        Map<String, DependencyInfo> dependencyInfos = new HashMap<>();

        logger.debug("collecting yarn dependencies");
        File jsonFile = new File(packageJson);
        NpmPackageJson jsonObj = JsUtils.parsePackageJson(jsonFile);
        Map<String, String> directDeps = JsUtils.extractJsonDependencies(jsonObj, includeDevDependencies);
        // Keys use the declared range, so a package.json entry "lodash": "^4.17.0" and a lock
        // header lodash@^4.17.0 both give lodash@^4.17.0 and meet in the maps.
        Set<String> directs = generateKeys(directDeps);

        // workspaces are treated as direct dependencies as well
        Set<String> workspacePackageJsons = JsUtils.getWorkspacesFromPackageJson(jsonFile, jsonObj);

        for (String workspacePackageJson : workspacePackageJsons) {
            File workspaceJsonFile = new File(workspacePackageJson);
            NpmPackageJson npmPackageJson = JsUtils.parsePackageJson(workspaceJsonFile);
            // Workspaces are keyed by their own version, while their children keep declared ranges
            // so that they can match lock entries.
            String name = npmPackageJson.getName();
            String version = npmPackageJson.getVersion();
            directs.add(generateKey(name, version));
            DependencyInfo workspaceDepInfo = createDependency(topFolder, version, name);
            dependencyInfos.put(generateKey(name, version), workspaceDepInfo);
            Map<String, String> workspaceSons = JsUtils.extractJsonDependencies(npmPackageJson, includeDevDependencies);
            dep2children.put(generateKey(name, version), generateKeys(workspaceSons));
        }

        // yarn.lock
        YarnLockParser yarnLockParser = new YarnLockParser();
        Path yarnLockPath = Paths.get(topFolder, "yarn.lock");
        YarnLockFile yarnLockFile = yarnLockParser.parse(yarnLockPath.toString());

        // Doing some mapping to fit with DependencyInfoUtils.buildHierarchyTreeDeduped()
        Map<YarnDescriptor, YarnLockSection> yarnParsed = yarnLockFile.getDependencies();
        for (Map.Entry<YarnDescriptor, YarnLockSection> entry : yarnParsed.entrySet()) {
            YarnDescriptor desc = entry.getKey();
            YarnLockSection sec = entry.getValue();

            // Several headers that share one lock section each become a separate node, and those
            // nodes have the same version and children.
            String  dependencyKey  = generateKey(desc.getName(), desc.getRange());
            DependencyInfo dependency = createDependencyWithSha1(topFolder, sec, desc);
            List<YarnDescriptor> dependencies = sec.getDependencies();
            Set<String> children = dependencies.stream()
                    .map(d -> generateKey(d.getName(), d.getRange()))
                    .collect(Collectors.toSet());

            dependencyInfos.put(dependencyKey, dependency);
            dep2children.put(dependencyKey, children);
        }

        //mark optionals
        markDirectsAsOptional(dependencyInfos, jsonObj);

        // Nodes that no key reaches from directs do not appear in the tree.
        Collection<DependencyInfo> deps = DependencyInfoUtils.buildHierarchyTreeDeduped(directs, dep2children, dependencyInfos);
        List<DependencyInfo> result = new LinkedList<>(deps);

        if (removeDuplicates) {
            Set<String> found = new HashSet<>();
            removeDuplicateDependencies(result,found);
        }

        return result;
    }

    /**
     * Sets the optional flag on any node whose key equals name@range from package.json's
     * optionalDependencies. It only ever sets the flag and never clears one already taken from the
     * lock file. It does nothing when package.json did not parse.
     */
    private void markDirectsAsOptional(Map<String, DependencyInfo> dependencyInfos, NpmPackageJson jsonObj) {
        if (jsonObj != null) {
            Map<String, String> optionals = jsonObj.getOptionalDependencies();
            Set<String> optionalKeys = generateKeys(optionals);
            for (Map.Entry<String, DependencyInfo> entry : dependencyInfos.entrySet()) {
                String key = entry.getKey();
                DependencyInfo dep = entry.getValue();
                if (optionalKeys.contains(key)) {
                    dep.setOptional(true);
                }
            }
        }
    }

    private void removeDuplicateDependencies(Collection<DependencyInfo> result, Set<String> found) {
        result.removeIf(dep -> {
            String key = generateKey(dep.getGroupId(), dep.getVersion());
            if (!found.contains(key)) {
                found.add(key);
                return false;
            }
            return true;
        });
        for (DependencyInfo dep : result) {
            Collection<DependencyInfo> children = dep.getChildren();
            if (!children.isEmpty()) {
                removeDuplicateDependencies(children, found);
            }
        }
    }

    /**
     * Takes the version from the lock section; the SHA-1 is added only when the resolved URL
     * carries one, and the optional flag is copied from the header descriptor.
     */
    private DependencyInfo createDependencyWithSha1(String topFolder, YarnLockSection yarnSection, YarnDescriptor desc) {
        DependencyInfo dependency = createDependency(topFolder, yarnSection.getVersion(), desc.getName());
        String resolved = yarnSection.getResolved();
        String sha1 = parseSha1FromResolved(resolved);
        if (sha1 != null) {
            dependency.setSha1(sha1);
        }
        dependency.setOptional(desc.isOptional());
        return dependency;
    }

    private String generateKey(String name, String version) {
        return name + "@" + version;
    }

    private Set<String> generateKeys(Map<String, String> directDeps) {
        return directDeps.entrySet().stream()
                .map(entry -> generateKey(entry.getKey(), entry.getValue()))
                .collect(Collectors.toSet());
    }

    /**
     * The artifact id and file name both use the shared npm format with name and version. The
     * dependency file is always the root package.json, even for transitive nodes. The system path
     * points at node_modules/<name>/package.json under topFolder without checking that the file
     * exists.
     */
    private DependencyInfo createDependency(String topFolder, String version, String name) {
        DependencyInfo dependency = new DependencyInfo();
        String additionalSha1 = DependencyInfoUtils.calculateAdditionalSha1(name, version, DependencyType.NPM);
        dependency.setArtifactId(MessageFormat.format(JsUtils.NPM_PACKAGE_FORMAT, name, version));
        dependency.setGroupId(name);
        dependency.setVersion(version);
        dependency.setAdditionalSha1(additionalSha1);
        dependency.addChecksum(ChecksumType.ADDITIONAL_SHA1, additionalSha1);
        dependency.setDependencyType(DependencyType.NPM);
        dependency.setDependencyFile(Paths.get(topFolder, "package.json").toString());
        dependency.setSystemPath(Paths.get(topFolder, "node_modules", name, "package.json").toString());
        dependency.setFilename(MessageFormat.format(JsUtils.NPM_PACKAGE_FORMAT, name, version));
        return dependency;
    }

    /**
     * Accepts only exactly 40 characters after the last '#', the length of a hex SHA-1. A URL
     * ending in .tgz# plus 40 hex characters yields those 40. A URL with no '#', a shorter or
     * longer tail, or a null URL gives null and a warning.
     */
    private String parseSha1FromResolved(String resolved) {
        String sha1 = null;
        if (resolved != null) {
            int indexOfHashtag = resolved.lastIndexOf('#');
            if (indexOfHashtag != -1) {
                int indexOfSha1Start = indexOfHashtag + 1;
                if (resolved.length()-indexOfSha1Start == 40) {
                    sha1 = resolved.substring(indexOfSha1Start);
                }
            }
        }
        if (sha1 == null) {
            logger.warn("parseSha1FromResolved - failed to extract Sha1 from: {}", resolved);
        }
        return sha1;
    }

    /**
     * Runs yarn install in topFolder, adding the frozen-lockfile and ignore-scripts flags when
     * configured. It returns true only if execute reports success and some output line starts with
     * "success". Empty output, no such line, or any exception gives false.
     */
    public boolean runYarnPreStep(String topFolder) {
        boolean successful = false;
        try {
            Command cmd = new Command(topFolder, YARN_COMMAND, "install");
            if (frozenLockfile) {
                cmd.addArgs(YARN_FROZEN_LOCKFILE);
            }
            if (ignoreScripts) {
                cmd.addArgs(JsUtils.IGNORE_SCRIPTS);
            }
            boolean success = cmd.execute();

            List<String> linesOfYarnInstall = cmd.getOutputLines();

            if (!linesOfYarnInstall.isEmpty() && success) {
                for (String line : linesOfYarnInstall) {
                    if (line.startsWith("success")) {
                        successful = true;
                        break;
                    }
                }
            }

        } catch (Exception e) {
            // Falls back to the exception's class name when it has no message; the full stack
            // trace is logged only at debug level.
            logger.error("Failed to execute yarn preparation step, Exception: {}", e.getMessage() == null ? e.getClass().getName() : e.getMessage());
            logger.debug("", e);
        }
        return successful;
    }

}
