/*
 * Static helpers that run conda commands and read the JSON and YAML they depend on.
 * createEnvironment installs an environment file into a fresh temporary prefix. getPackages then
 * lists that prefix's conda-meta JSON files and, for each one, searches the package cache
 * directories reported by conda info for a matching info/index.json, pairing the two into a
 * CondaPackage. The conda info result is kept in a static field for the life of the class. The
 * parse helpers log errors and return null instead of throwing, and callers treat null as skip or
 * failure.
 */
package org.lorlerix.agent.dependency.resolver.conda;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.dependency.resolver.conda.dto.CondaInfo;
import org.lorlerix.agent.dependency.resolver.conda.dto.CondaPackage;
import org.lorlerix.agent.dependency.resolver.conda.dto.EnvironmentYaml;
import org.lorlerix.agent.dependency.resolver.conda.dto.PackageIndex;
import org.lorlerix.agent.dependency.resolver.conda.dto.PackageMetadata;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.logger.LoggerFactory;

class CondaUtils {

    private static final Logger logger = LoggerFactory.getLogger(CondaUtils.class);
    private static final String CONDA = "conda";
    private static final String INFO = "info";
    private static final String JSON = "--json";
    private static final String ENV = "env";
    private static final String CREATE = "create";
    private static final String FILE = "--file";
    private static final String INDEX_JSON = "index.json";
    private static final String PREFIX = "--prefix";
    private static final String CONDA_META = "conda-meta";
    /**
     * Filled by the first fetchCondaInfo call and reused afterwards, even when that call failed
     * and only an empty CondaInfo was stored.
     */
    private static CondaInfo condaInfo = null;
    private static final ObjectMapper jsonMapper = new ObjectMapper();
    private static final ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());

    private CondaUtils() {
    }

    static String createEnvironment(String envYamlPath) {
        String prefix = new FilesUtils().createTmpFolder(true, TempFolders.UNIQUE_CONDA_FOLDER);
        String parent = new File(envYamlPath).getParent();
        // Runs from the environment file's directory, and --prefix puts the environment into the
        // temporary folder instead of a named environment.
        Command cmd = new Command(parent, CONDA, ENV, CREATE, FILE, envYamlPath, PREFIX, prefix);
        if (!cmd.execute()) {
            // On failure, null signals buildCondaTree to report the error; the temporary folder is
            // still left on disk.
            return null;
        }
        return prefix;
    }

    // getPackages returns all the packages found in an environment directory.
    // If the package isn't found in one of conda's package cache directories, that package is skipped.
    static List<CondaPackage> getPackages(String envDirPath) {
        logger.debug("CondaUtils - getPackages - START - {}", envDirPath);
        CondaInfo info = fetchCondaInfo();

        // Without package cache directories, no index.json can be located, so nothing is loaded.
        if (info.getPackagesDirs().isEmpty()) {
            logger.debug("CondaUtils - getPackages - END - packages directory is empty");
            return Collections.emptyList();
        }

        File[] metaFiles = listCondaMetaFiles(envDirPath);
        // File.listFiles returns null when conda-meta is missing or cannot be read.
        if (metaFiles == null) {
            logger.debug("CondaUtils - getPackages - END - failed to list metadata json files");
            return Collections.emptyList();
        }

        List<CondaPackage> packages = loadPackages(info.getPackagesDirs(), metaFiles);
        logger.debug("CondaUtils - getPackages - END - {}", packages.size());
        return packages;
    }

    private static File[] listCondaMetaFiles(String envDirPath) {
        File metaDir = new File(envDirPath, CONDA_META);
        return metaDir.listFiles(f -> FilenameUtils.isExtension(f.getName(), "json"));
    }

    private static List<CondaPackage> loadPackages(List<String> pkgDirs, File[] metaFiles) {
        List<CondaPackage> packages = new ArrayList<>();
        for (File f : metaFiles) {
            CondaPackage pkg = null;
            // Cache directories are tried in the order conda info lists them, and the first one
            // holding the package's index.json wins.
            for (String pkgDir : pkgDirs) {
                pkg = loadPackage(f.getPath(), pkgDir);
                if (pkg != null) {
                    break;
                }
            }
            if (pkg != null) {
                packages.add(pkg);
            } else {
                String pkgIdentifier = FilenameUtils.getBaseName(f.getPath());
                logger.debug("failed to load package metadata for {}", pkgIdentifier);
            }
        }

        return packages;
    }

    private static CondaPackage loadPackage(String pkgCondaMetaPath, String pkgsDir) {
        PackageMetadata meta = parsePackageMetadata(pkgCondaMetaPath);
        if (meta == null) {
            return null;
        }
        // The conda-meta file name without ".json" names the extracted package folder, so
        // conda-meta/numpy-1.2.3-h1.json leads to <pkgsDir>/numpy-1.2.3-h1/info/index.json.
        String pkgDir = FilenameUtils.getBaseName(pkgCondaMetaPath);
        String indexJsonPath = Paths.get(pkgsDir, pkgDir, INFO, INDEX_JSON).toString();
        PackageIndex index = parseIndexJson(indexJsonPath);
        if (index == null) {
            return null;
        }
        return new CondaPackage(meta, index);
    }

    static CondaInfo fetchCondaInfo() {
        logger.debug("CondaUtils - fetchCondaInfo - START");
        if (condaInfo != null) {
            return condaInfo;
        }
        // Assigned before running the command, so a failed conda info still leaves a non-null
        // value that is never retried.
        condaInfo = new CondaInfo();
        Command cmd = new Command(".", CONDA, INFO, JSON);
        if (!cmd.execute()) {
            logger.debug("CondaUtils - fetchCondaInfo - END - failed to fetch conda info - {}",
                    cmd.getExitStatus());
            return condaInfo;
        }
        boolean success = false;
        try {
            // The command's output is written to a file, which Jackson reads directly.
            condaInfo = jsonMapper.readValue(cmd.getOutputFile(), CondaInfo.class);
            success = true;
        } catch (Exception e) {
            logger.debug("CondaUtils - parseIndexJson - error while parsing {}: ", cmd.getOutputFile(), e);
        }
        logger.debug("CondaUtils - fetchCondaInfo - END - {}", success);
        return condaInfo;
    }

    static EnvironmentYaml parseEnvironmentYml(String path) {
        logger.debug("CondaUtils - parseEnvironmentYml - START - {}", path);
        EnvironmentYaml env = null;
        try {
            env = yamlMapper.readValue(new File(path), EnvironmentYaml.class);
            // The source path is stored on the object so later steps can log it and set it as each
            // dependency's file.
            env.setPath(path);
        } catch (Exception e) {
            logger.debug("CondaUtils - parseEnvironmentYml - error while parsing {}: {}", path, e.getMessage());
        }
        logger.debug("CondaUtils - parseEnvironmentYml - END - {}", env != null);
        return env;
    }

    static PackageMetadata parsePackageMetadata(String path) {
        PackageMetadata meta = null;
        try {
            meta = jsonMapper.readValue(new File(path), PackageMetadata.class);
        } catch (Exception e) {
            logger.debug("CondaUtils - parsePackageMetadata - error while parsing {}: ", path, e);
        }
        return meta;
    }

    public static PackageIndex parseIndexJson(String path) {
        PackageIndex index = null;
        try {
            index = jsonMapper.readValue(new File(path), PackageIndex.class);
        } catch (Exception e) {
            logger.debug("CondaUtils - parseIndexJson - error while parsing {}: ", path, e);
        }
        return index;
    }

    // dependencyNameFromMatchSpec extracts the package name from a match spec
    public static String dependencyNameFromMatchSpec(String matchSpec) {
        String channelSeparator = "::";
        if (matchSpec.contains(channelSeparator)) {
            // Only the text after the first "::" is kept, so "conda-forge::numpy" becomes "numpy".
            matchSpec = matchSpec.split(channelSeparator)[1];
        }
        String packageNameSeparator = "[^\\w\\-.]"; // anything that's not a word character, hyphen or dot
        // The name ends at the first character outside letters, digits, underscore, hyphen and
        // dot, so "numpy>=1.20" and "numpy=1.20" both give "numpy" and "scikit-learn" stays whole.
        String name = matchSpec.split(packageNameSeparator)[0];
        // Lowercased, so "PyYAML" becomes "pyyaml".
        return name.toLowerCase();
    }

}
