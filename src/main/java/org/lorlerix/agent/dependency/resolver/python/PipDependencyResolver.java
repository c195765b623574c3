package org.lorlerix.agent.dependency.resolver.python;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Resolves a requirements.txt: pip downloads what it names into a temp folder, and the tree is
 * built from the Requires-Dist lines of the downloaded wheels.
 */
public class PipDependencyResolver extends AbstractPythonDependencyResolver {

    private static final Pattern PACKAGE_NAME = Pattern.compile("^\\s*([A-Za-z0-9][A-Za-z0-9._-]*)");
    private static final String REQUIRES_DIST = "Requires-Dist:";

    private final Logger logger = LoggerFactory.getLogger(PipDependencyResolver.class);

    public PipDependencyResolver(Map<String, Object> properties) {
        super(properties);
    }

    @Override
    public Collection<DependencyInfo> collectDependenciesOfResolver(String requirementsTxtPath) {
        File requirementsTxt = new File(requirementsTxtPath).getAbsoluteFile();
        topLevelFolder = requirementsTxt.getParent();
        tempDirPackages = new FilesUtils().createTmpFolder(true, TempFolders.UNIQUE_PYTHON_TEMP_FOLDER);
        List<String> args = new LinkedList<>(pipPathSplittedToList);
        args.addAll(Arrays.asList("download", "-r", requirementsTxt.getPath(), "-d", tempDirPackages));
        if (StringUtils.isNotBlank(pythonIndexUrl)) {
            args.add("-i");
            args.add(pythonIndexUrl);
        }
        if (!new Command(topLevelFolder, args).execute()) {
            failErrorLevelHandler.handleFailErrorLevel("Failed to download the packages of " + requirementsTxt, logger, "error", isImpactAnalysisEnabled);
        }
        List<DependencyInfo> downloaded = collectDependenciesFromFolder(new File(tempDirPackages), requirementsTxt.getPath());

        Map<String, DependencyInfo> keyToDependency = new HashMap<>();
        Map<String, Set<String>> keyToChildKeys = new HashMap<>();
        Set<String> childKeys = new HashSet<>();
        for (DependencyInfo dependency : downloaded) {
            String key = reFormatPipArtifact(dependency.getGroupId());
            keyToDependency.put(key, dependency);
            Set<String> children = readRequiredNames(new File(tempDirPackages, dependency.getFilename()));
            keyToChildKeys.put(key, children);
            childKeys.addAll(children);
        }
        Set<String> directKeys = readRequirementNames(requirementsTxt);
        // a package that nothing listed leads to (such as one of a nested -r file) is a root too
        keyToDependency.keySet().stream().filter(key -> !childKeys.contains(key)).forEach(directKeys::add);
        return DependencyInfoUtils.buildHierarchyTreeFull(directKeys, keyToChildKeys, keyToDependency);
    }

    @Override
    public String getDependencyTypeName() {
        return "PIP";
    }

    @Override
    public String[] getDefaultBomPattern() {
        return new String[]{"**/*requirements.txt"};
    }

    private Set<String> readRequirementNames(File requirementsTxt) {
        Set<String> names = new HashSet<>();
        try {
            for (String line : Files.readAllLines(requirementsTxt.toPath(), StandardCharsets.UTF_8)) {
                Matcher matcher = PACKAGE_NAME.matcher(line);
                if (!line.trim().startsWith("#") && !line.contains("://") && matcher.find()) {
                    names.add(reFormatPipArtifact(matcher.group(1)));
                }
            }
        } catch (IOException e) {
            logger.warn("Failed to read {}: {}", requirementsTxt, e.getMessage());
        }
        return names;
    }

    /**
     * The normalized names of the Requires-Dist lines in a wheel's METADATA, leaving out those of
     * extras.
     */
    private Set<String> readRequiredNames(File archive) {
        Set<String> names = new HashSet<>();
        if (!archive.getName().endsWith(".whl")) {
            return names;
        }
        try (ZipFile wheel = new ZipFile(archive)) {
            for (ZipEntry entry : Collections.list(wheel.entries())) {
                if (entry.getName().matches("[^/]+\\.dist-info/METADATA")) {
                    for (String line : IOUtils.readLines(wheel.getInputStream(entry), StandardCharsets.UTF_8)) {
                        Matcher matcher = PACKAGE_NAME.matcher(StringUtils.substringAfter(line, REQUIRES_DIST));
                        if (line.startsWith(REQUIRES_DIST) && !line.matches(".*;.*\\bextra\\s*==.*") && matcher.find()) {
                            names.add(reFormatPipArtifact(matcher.group(1)));
                        }
                    }
                }
            }
        } catch (IOException e) {
            logger.debug("Failed to read the metadata of {}: {}", archive, e.getMessage());
        }
        return names;
    }
}
