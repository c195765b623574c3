package org.lorlerix.agent.dependency.resolver.python;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.DependencyCalculator;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Shared parent of the Python resolvers: the configured bom patterns, the pip settings, and the
 * steps that turn the archives pip downloaded into dependencies.
 */
public abstract class AbstractPythonDependencyResolver extends AbstractDependencyResolver {

    private static final String[] ARCHIVE_EXTENSIONS = {".whl", ".tar.gz", ".zip", ".tar.bz2", ".tgz", ".egg"};

    private final Logger logger = LoggerFactory.getLogger(AbstractPythonDependencyResolver.class);
    protected final Logger quickModeLogger = LoggerFactory.getLogger("quick_mode_logger");

    protected boolean ignorePipEnvInstallErrors;
    protected String tempDirPackages;
    protected String tempDirEditablePackages;
    protected List<DependencyInfo> githubDependencies;
    protected Set<String> githubFileNames;
    protected String topLevelFolder;
    // in minutes
    protected int validationCommandTimeout = 5;
    protected String pipPath = "pip";
    protected List<String> pipPathSplittedToList = Collections.singletonList(pipPath);
    protected String pythonIndexUrl;
    private String[] requirementsFileIncludes = new String[0];

    protected AbstractPythonDependencyResolver() {
    }

    protected AbstractPythonDependencyResolver(Map<String, Object> properties) {
        Object includes = properties.get("python.requirementsFileIncludes");
        if (includes instanceof String[]) {
            requirementsFileIncludes = (String[]) includes;
        }
        Object pip = properties.get("python.pipPath");
        if (pip instanceof String && StringUtils.isNotBlank((String) pip)) {
            pipPath = ((String) pip).trim();
            pipPathSplittedToList = Arrays.asList(pipPath.split("\\s+"));
        }
        Object indexUrl = properties.get("python.indexUrl");
        if (indexUrl instanceof String) {
            pythonIndexUrl = (String) indexUrl;
        }
    }

    public abstract Collection<DependencyInfo> collectDependenciesOfResolver(String bomFile);

    /**
     * Resolves every bom file on its own; the dependencies of all of them form the result.
     */
    @Override
    protected ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) {
        List<DependencyInfo> dependencies = new LinkedList<>();
        for (String bomFile : bomFiles) {
            dependencies.addAll(collectDependenciesOfResolver(new File(bomFile).getAbsolutePath()));
        }
        return new ResolutionResult(dependencies, getExcludesOfManifestScan(), getDependencyType(), topLevelFolder);
    }

    /**
     * The patterns of python.requirementsFileIncludes (those of every Python manifest) with the
     * resolver's default ones; each resolver keeps those of its own manifest.
     */
    @Override
    public String[] getBomPattern() {
        return Stream.concat(Arrays.stream(requirementsFileIncludes), Arrays.stream(getDefaultBomPattern())).distinct().toArray(String[]::new);
    }

    public abstract String[] getDefaultBomPattern();

    @Override
    public Collection<String> getExcludesOfManifestScan() {
        return new LinkedList<>();
    }

    @Override
    public DependencyType getDependencyType() {
        return DependencyType.PYTHON;
    }

    /**
     * Makes one dependency of each archive in the folder: groupId is the package name, artifactId and
     * filename the archive's name, with its sha1.
     */
    protected List<DependencyInfo> collectDependenciesFromFolder(File folder, String bomFile) {
        List<DependencyInfo> dependencies = new LinkedList<>();
        File[] files = folder.listFiles();
        if (files == null) {
            logger.warn("No downloaded python packages in {}", folder);
            return dependencies;
        }
        Arrays.sort(files);
        for (File file : files) {
            String fileName = file.getName();
            String extension = Arrays.stream(ARCHIVE_EXTENSIONS).filter(fileName::endsWith).findFirst().orElse(null);
            if (!file.isFile() || extension == null) {
                continue;
            }
            String nameVersion = fileName.substring(0, fileName.length() - extension.length());
            String name;
            String version;
            if (extension.equals(".whl") || extension.equals(".egg")) {
                // name-version(-build)?-python-abi-platform, where the name has no '-'
                String[] parts = nameVersion.split("-");
                name = parts[0];
                version = parts.length > 1 ? parts[1] : "";
            } else {
                int dash = nameVersion.lastIndexOf('-');
                name = dash > 0 ? nameVersion.substring(0, dash) : nameVersion;
                version = dash > 0 ? nameVersion.substring(dash + 1) : "";
            }
            DependencyInfo dependency = new DependencyInfo(name, fileName, version);
            dependency.setFilename(fileName);
            dependency.setDependencyType(DependencyType.PYTHON);
            dependency.setDependencyFile(bomFile);
            dependency.setSystemPath(file.getAbsolutePath());
            try {
                dependency.setSha1(DependencyCalculator.calculateSHA1(file));
            } catch (IOException e) {
                logger.warn("Failed to calculate sha1 of {}: {}", file, e.getMessage());
            }
            String additionalSha1 = DependencyInfoUtils.calculateAdditionalSha1(name, version, DependencyType.PYTHON);
            dependency.setAdditionalSha1(additionalSha1);
            dependency.addChecksum(ChecksumType.ADDITIONAL_SHA1, additionalSha1);
            dependencies.add(dependency);
        }
        return dependencies;
    }

    /**
     * The normalized form of a package name (PEP 503): lower case, with runs of '-', '_' and '.'
     * replaced by one '-'.
     */
    protected String reFormatPipArtifact(String name) {
        return name == null ? null : name.toLowerCase().replaceAll("[-_.]+", "-");
    }

    /**
     * Runs the command in the top-level folder; the output lines, or none when it fails.
     */
    protected List<String> processCommandWithLines(List<String> args) {
        Command cmd = new Command(topLevelFolder, args);
        if (!cmd.execute()) {
            quickModeLogger.error("Error occurred while running command '{}' in {} ", StringUtils.join(args, " "), topLevelFolder);
            return new LinkedList<>();
        }
        return cmd.getOutputLines();
    }

    /**
     * Gives every dependency of the tree the type, package name and checksum it lacks.
     */
    protected void fixDependencyInfoIfMissing(List<DependencyInfo> dependencies, List<String> preventCircular) {
        for (DependencyInfo dependency : dependencies) {
            String key = dependency.getArtifactId() + "==" + dependency.getVersion();
            if (preventCircular.contains(key)) {
                continue;
            }
            if (dependency.getDependencyType() == null) {
                dependency.setDependencyType(DependencyType.PYTHON);
            }
            if (StringUtils.isBlank(dependency.getGroupId())) {
                dependency.setGroupId(dependency.getArtifactId());
            }
            if (StringUtils.isBlank(dependency.getSha1()) && StringUtils.isBlank(dependency.getAdditionalSha1())) {
                enrichAdditionalSha1(dependency);
            }
            preventCircular.add(key);
            fixDependencyInfoIfMissing(new ArrayList<>(dependency.getChildren()), preventCircular);
            preventCircular.remove(key);
        }
    }

    /**
     * Sets the additional sha1 (and its checksum) of a dependency that has a name and version.
     */
    protected void enrichAdditionalSha1(DependencyInfo dep) {
        if (StringUtils.isNotBlank(dep.getArtifactId()) && StringUtils.isNotBlank(dep.getVersion())) {
            String additionalSha1 = DependencyInfoUtils.calculateAdditionalSha1(dep.getArtifactId(), dep.getVersion(), DependencyType.PYTHON);
            dep.setAdditionalSha1(additionalSha1);
            dep.addChecksum(ChecksumType.ADDITIONAL_SHA1, additionalSha1);
        }
    }

    /**
     * For the effective-usage analysis: unpacks each downloaded wheel and maps its top-level
     * modules to where they were unpacked, a package to its folder and a module to its .py file,
     * as site_packages.json gives them to the exporter and the analysis.
     */
    protected void findEUAPathsForEachDependency(List<DependencyInfo> dependencies) {
        for (DependencyInfo dependency : dependencies) {
            if (dependency.getAnalysisInputs() == null) {
                dependency.initAnalysisInputs();
                File archive = dependency.getFilename() == null ? null : new File(tempDirPackages, dependency.getFilename());
                if (archive != null && archive.isFile() && archive.getName().endsWith(".whl")) {
                    Path target = Paths.get(tempDirPackages, "eua", dependency.getFilename());
                    try {
                        for (String module : unpackWheel(archive, target)) {
                            dependency.getAnalysisInputs().getModulesToPaths()
                                    .put(StringUtils.removeEnd(module, ".py"), target.resolve(module).toString());
                        }
                    } catch (IOException e) {
                        logger.debug("Failed to unpack {}: {}", archive, e.getMessage());
                    }
                }
            }
            findEUAPathsForEachDependency(new ArrayList<>(dependency.getChildren()));
        }
    }

    private Set<String> unpackWheel(File wheel, Path target) throws IOException {
        Set<String> modules = new TreeSet<>();
        try (ZipFile zip = new ZipFile(wheel)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                Path path = target.resolve(entry.getName()).normalize();
                if (entry.isDirectory() || !path.startsWith(target)) {
                    continue;
                }
                String top = entry.getName().split("/")[0];
                if (!top.endsWith(".dist-info") && !top.endsWith(".data")) {
                    modules.add(top);
                }
                Files.createDirectories(path.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.write(path, IOUtils.toByteArray(in));
                }
            }
        }
        return modules;
    }

    protected Collection<AgentProjectInfo> getSingleProjectList(List<DependencyInfo> dependencies) {
        AgentProjectInfo projectInfo = new AgentProjectInfo();
        projectInfo.setDependencies(dependencies);
        return Collections.singletonList(projectInfo);
    }
}
