/*
 * Resolves external Bazel dependencies for each workspace file in two passes.
 * parseWorkspaceFilesIntoBlocks runs a bazel query in the workspace's folder and parses the
 * build-format output into rule blocks. resolveBlocks then hands those blocks to each language
 * parser in turn. It also asks bazel for the external repository folder, scans that folder with
 * the include and exclude patterns the parsers supply, and lets every parser fill SHA-1 values
 * from the matching files. Workspace files that yield no blocks are dropped in the first pass and
 * so never reach the second.
 */
package org.lorlerix.agent.dependency.resolver.bazel;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.logger.LoggerFactory;

public class BazelWorkspaceParser {

    /**
     * Messages are logged under the BazelDependencyResolver category rather than this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(BazelDependencyResolver.class);

    /**
     * Parsers run in insertion order, Maven before Go, both during resolution and during SHA-1
     * lookup.
     */
    private List<AbstractBazelLanguage> bazelLanguages;

    public BazelWorkspaceParser(Map<String, Object> mapOfParams) {
        bazelLanguages = new LinkedList<>();
        bazelLanguages.add(new BazelMavenParser());
        bazelLanguages.add(new BazelGoParser());
    }

    public Map<String, List<RuleBlock>> parseWorkspaceFilesIntoBlocks(Set<String> workspaceFiles) {
        logger.debug("BazelWorkspaceParser - parseWorkspaceFilesIntoBlocks - Start");
        Map<String, List<RuleBlock>> workspaceBlocksAllFiles = new HashMap<>();
        workspaceFiles.forEach(workspaceFile -> {
            List<RuleBlock> ruleBlocks = parseWorkspaceFile(workspaceFile);
            // Only workspaces with at least one parsed block become keys of the returned map.
            if (!ruleBlocks.isEmpty()) {
                workspaceBlocksAllFiles.put(workspaceFile, ruleBlocks);
            }
        });
        logger.debug("BazelWorkspaceParser - parseWorkspaceFilesIntoBlocks - End");
        return workspaceBlocksAllFiles;
    }

    public List<RuleBlock> parseWorkspaceFile(String workspaceFile) {
        logger.debug("BazelWorkspaceParser - parseWorkspaceFile - Start");
        logger.info("Running bazel query to extract dependencies from WORKSPACE");
        // The path must have a parent folder, since getParent returns null for a bare file name
        // and toString would then throw.
        String workspaceFolder = Paths.get(workspaceFile).getParent().toString();
        Command cmd = new Command(workspaceFolder, "bazel", "query", "//external:all", "--noimplicit_deps", "--output", "build");
        boolean success = cmd.execute();
        List<String> lines = cmd.getOutputLines();
        // A failed or silent query only logs a warning, and whatever lines came back are still
        // handed to the block parser.
        if (lines.isEmpty() || !success) {
            logger.warn("running 'bazel query //external:all --noimplicit_deps --output build' failed to get the bazel rules needed for the resolution, please try to run manually and check why it failed");
        }
        logger.info("Parsing bazel rules from the query");
        List<RuleBlock> ruleBlocks = BazelUtils.bazelRuleBlocksParser(lines);
        logger.debug("BazelWorkspaceParser - parseWorkspaceFile - End");
        return ruleBlocks;
    }

    public Map<String, List<DependencyInfo>> resolveBlocks(Map<String, List<RuleBlock>> workspaceFileBlocksMap) {
        logger.debug("BazelWorkspaceParser - resolveBlocks - Start");
        Map<String, List<DependencyInfo>> workspaceDependencies = new HashMap<>();
        logger.info("Starting to resolve external dependencies from bazel rules");
        workspaceFileBlocksMap.forEach((workspaceFile, workspaceBlocks) -> {
            // Failures are caught per workspace, so one bad workspace is logged and left out of
            // the result while the rest still resolve.
            try {
                List<String> includes = new LinkedList<>();
                List<String> excludes = new LinkedList<>();
                logger.info("Resolving dependencies of workspace file: {}", workspaceFile);
                String externalDependenciesPath = getExternalPathOfBazel(workspaceFile);
                List<DependencyInfo> dependencyInfos = new LinkedList<>();
                // Every parser receives all blocks of the workspace, and their dependency lists
                // are concatenated in parser order.
                for (AbstractBazelLanguage bazelLanguage : bazelLanguages) {
                    logger.info("Trying to resolve Bazel dependencies of {} ", bazelLanguage.getResolverName());
                    List<DependencyInfo> languageDependencies = bazelLanguage.parseAndResolveDependencies(workspaceFile, workspaceBlocks, externalDependenciesPath);
                    if (!languageDependencies.isEmpty()) {
                        logger.info("Found {} dependencies of {} ", DependencyInfoUtils.countTreeSize(languageDependencies), bazelLanguage.getResolverName());
                    }
                    // Patterns from all parsers are merged into one scan, so a single walk of the
                    // external folder serves every language.
                    includes.addAll(bazelLanguage.getIncludes(languageDependencies));
                    excludes.addAll(bazelLanguage.getExcludes());
                    dependencyInfos.addAll(languageDependencies);
                }
                logger.info("Found {} dependencies from workspace path '{}'", DependencyInfoUtils.countTreeSize(dependencyInfos), workspaceFile);
                logger.info("Trying to fetch relevant sources/binaries from external folder");
                fetchBinaryFiles(includes, excludes, externalDependenciesPath, dependencyInfos);
                workspaceDependencies.put(workspaceFile, dependencyInfos);
            } catch (Exception e) {
                logger.error("exception on workspace {} :", workspaceFile, e);
            }
        });
        logger.debug("BazelWorkspaceParser - resolveBlocks - End");
        return workspaceDependencies;
    }

    private void fetchBinaryFiles(List<String> includes, List<String> excludes, String externalDependenciesPath, List<DependencyInfo> dependencyInfos) {
        logger.debug("BazelWorkspaceParser - fetchBinaryFiles - Start");
        // A blank path means bazel info produced no existing folder, so scanning and SHA-1 filling
        // are skipped and the dependencies keep whatever the parsers set.
        if (StringUtils.isNotBlank(externalDependenciesPath)) {
            FilesScanner fs = new FilesScanner();
            logger.debug("all includes: {}", StringUtils.join(includes, " "));
            logger.debug("all excludes: {}", StringUtils.join(excludes, " "));
            logger.debug("folders to search {}", externalDependenciesPath);
            String[] binaryFiles = fs.getDirectoryContentByFileWalker(externalDependenciesPath, includes.toArray(new String[0]),
                    excludes.toArray(new String[0]), !OsUtils.isWindows(), false, false, false);
            for (int i = 0; i < binaryFiles.length; i++) {
                // Each scanned entry is joined onto the external folder so the parsers receive
                // paths rooted there.
                binaryFiles[i] = Paths.get(externalDependenciesPath, binaryFiles[i]).toString();
            }
            if (binaryFiles.length == 0) {
                logger.warn("unable to find relevant files in external folder, this might affect the results for some bazel rules, make sure to build your target or run bazel sync or set bazel.runPreStep=true");
            }
            logger.debug("files found size: {}", binaryFiles.length);
            // Each parser sees the full file list together with the combined dependencies of all
            // languages.
            bazelLanguages.forEach(bazelLanguage -> bazelLanguage.fetchSha1FromBinary(binaryFiles, dependencyInfos));
        }
        logger.debug("BazelWorkspaceParser - fetchBinaryFiles - End");
    }

    private String getExternalPathOfBazel(String workspaceFile) {
        logger.debug("BazelWorkspaceParser - getExternalPathOfBazel - Start");
        logger.info("Running bazel info to get the repository of bazel dependencies");
        // Stays empty unless some output line names an existing path, and the empty value makes
        // fetchBinaryFiles skip its scan.
        String externalPath = "";
        String workspaceFolder = Paths.get(workspaceFile).getParent().toString();
        Command cmd = new Command(workspaceFolder, "bazel", "info", "output_base");
        // The exit status is ignored, and only the existence check on each output line decides the
        // result.
        cmd.execute();
        List<String> lines = cmd.getOutputLines();
        // The last line naming an existing path wins. For example, output "/tmp/out" that exists
        // yields "/tmp/out/external".
        for (String line : lines) {
            if (Paths.get(line).toFile().exists()) {
                externalPath = Paths.get(line, "external").toString();
            }
        }
        logger.info("external repository folder path: {}", externalPath);
        logger.debug("BazelWorkspaceParser - getExternalPathOfBazel - End");
        return externalPath;
    }
}
