package org.lorlerix.agent.dependency.resolver.docker.parsers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Reads the installed-packages database of one operating system family from an unpacked docker
 * layer. The database is a text file of records separated by blank lines, one "key: value" (or
 * "K:value") field a line; subclasses tell where the file lies and how a record names a package.
 */
public abstract class AbstractParser {

    private static final Logger logger = LoggerFactory.getLogger(AbstractParser.class);

    /**
     * Path of the packages database inside the layer, with '/' separators.
     */
    protected abstract String getPackagesDatabasePath();

    protected abstract DependencyType getDependencyType();

    /**
     * Splits one database line into its key and value, or returns null for a line that is not a
     * field (such as a continuation line).
     */
    protected abstract String[] splitField(String line);

    /**
     * Returns the package that a record describes, or null when the record isn't an installed
     * package.
     */
    protected abstract DependencyInfo createPackage(Map<String, String> fields);

    /**
     * Adds the packages of the database found among packagesFiles (absolute paths inside
     * layerFolder) to systemPackages, keyed by package name, and returns that map. Returns null
     * when none of the files is this parser's database.
     */
    public Map<String, DependencyInfo> extractSystemPackages(File layerFolder, String[] packagesFiles, Map<String, DependencyInfo> systemPackages) {
        if (packagesFiles == null) {
            return null;
        }
        for (String packagesFile : packagesFiles) {
            if (packagesFile.replace(File.separatorChar, '/').endsWith("/" + getPackagesDatabasePath())) {
                try {
                    parse(Files.readAllLines(new File(packagesFile).toPath(), StandardCharsets.UTF_8), systemPackages);
                    logger.debug("Found {} '{}' system packages in '{}'", systemPackages.size(), getDependencyType(), layerFolder.getPath());
                    return systemPackages;
                } catch (IOException e) {
                    logger.warn("Failed to read system packages file '{}', Error: {}", packagesFile, e.getMessage());
                }
            }
        }
        return null;
    }

    private void parse(List<String> lines, Map<String, DependencyInfo> systemPackages) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String line : lines) {
            if (line.trim().isEmpty()) {
                addPackage(fields, systemPackages);
                fields = new LinkedHashMap<>();
                continue;
            }
            String[] field = splitField(line);
            if (field != null) {
                fields.put(field[0], field[1]);
            }
        }
        addPackage(fields, systemPackages);
    }

    private void addPackage(Map<String, String> fields, Map<String, DependencyInfo> systemPackages) {
        if (fields.isEmpty()) {
            return;
        }
        DependencyInfo systemPackage = createPackage(fields);
        if (systemPackage != null) {
            systemPackage.setDependencyType(getDependencyType());
            systemPackages.put(systemPackage.getArtifactId(), systemPackage);
        }
    }
}
