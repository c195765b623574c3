/*
 * Collects JavaScript module dependencies by a breadth-first walk over package directories,
 * starting at rootPath. collectDependencies takes each pending directory, gathers its files ending
 * with the suffix, parses their require references and sorts each one: relative or absolute paths
 * are resolved to a file whose nearest enclosing package.json directory is recorded as a local
 * module and queued, while bare names not found by NodeModuleUtils.hasDependency are recorded as
 * global modules. pendingDirs and pendingRefs are the two work queues, and visitedDirs keeps a
 * visited directory from being queued again. The constructor also sets SourceModuleLoader's shared
 * module factory.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;

import lorlerix.analysis.utils.ViaLogger;
import lorlerix.via.api.vulnerability.ExternalDependencyResult;

/**
 * Walks JavaScript sources, resolves their require calls and collects local and global module dependencies.
 */
public class ExternalDependencyAnalysis {

    final public Logger logger;
    public ExternalDependencyResult dependencyResult;
    /**
     * Holds the references of the current directory only; it is drained before the next directory
     * is polled.
     */
    private Queue<LibraryIdentity> pendingRefs = new LinkedList();
    /**
     * Ordered by canonical path, so different spellings of one directory count as the same entry.
     */
    private Set<String> visitedDirs;
    private Queue<String> pendingDirs = new LinkedList();
    private String fileSuffix;
    /**
     * Compared with each subdirectory's simple name in findJsFiles, not with full paths.
     */
    private List<String> excludedDirNames = new LinkedList();
    public String rootPath;

    public ExternalDependencyAnalysis(String rootPath, String excludedDirName, String suffix, Logger logger) {
        this.dependencyResult = new ExternalDependencyResult(logger);
        this.logger = logger;
        this.rootPath = rootPath;
        if (excludedDirName != null) {
            this.excludedDirNames.add(excludedDirName);
        }
        this.fileSuffix = suffix;
        // This assigns a static field, so it affects every user of SourceModuleLoader, not only
        // this instance.
        SourceModuleLoader.moduleFactory = new FallbackFileResolver();
        this.pendingDirs.add(this.rootPath);
        // Comparing canonical paths makes equality follow the real location, e.g. /app/./lib and
        // /app/lib match.
        this.visitedDirs = new TreeSet<>((root, subDir) -> {
            try {
                return new File(root).getCanonicalPath().compareTo(new File(subDir).getCanonicalPath());
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        });
    }

    public final boolean extractJsModule() {
        // Extracts into an out folder under the logs directory; the method returns true whether or
        // not an IOException was logged.
        String outputPath = ViaLogger.getInstance().getEUALogsDirectory().toString() + File.separator + "out";
        try {
            (new RunningJarExtractor()).extract(outputPath, ViaLogger.getInstance(), "js",
                    "NodeJsJavaScriptAST", outputPath, JsVulnerabilityAnalyzer.getJsFileFilter());
        } catch (Exception e) {
            // extract passes IOException through undeclared
            if (!(e instanceof IOException)) {
                // Precise rethrow lets the caught Exception be thrown again here, since the try
                // block declares no checked exceptions.
                throw e;
            }
            this.logger.info("Failed to extract required js module: {} cause: {} message: {}", e.getClass().getName(),
                    e.getCause(), e.getMessage());
        }
        return true;
    }

    public final void collectDependencies() {
        while (!this.pendingDirs.isEmpty()) {
            String root = this.pendingDirs.poll();
            // Marked visited when taken, so registerEnclosingModule will not queue it again.
            this.visitedDirs.add(root);
            Set<String> fileSet = this.findJsFiles(new File(root));

            //parse the require references of each file
            fileSet.stream().map(this::parseRequires).forEach(this.pendingRefs::addAll);
            while (!this.pendingRefs.isEmpty()) {
                LibraryIdentity ref = this.pendingRefs.poll();
                String depPath = ref.artifactName;
                // Local means a ./ or ../ prefix or an absolute path; anything else, such as a
                // bare package name, goes to the package.json check.
                boolean isLocalFile =
                        depPath.startsWith("./") ? true : (depPath.startsWith("../") ? true : (new File(depPath)).isAbsolute());
                if (isLocalFile) {
                    File f;
                    if ((new File(ref.artifactName)).isAbsolute()) {
                        f = new File(ref.artifactName);
                    } else {
                        f = new File(ref.location, ref.artifactName);
                    }
                    if (!f.exists()) {
                        // Lets a reference like ./util find util.js when the suffix is .js.
                        f = new File(f.getPath() + this.fileSuffix); // attach file suffix
                    }
                    try {
                        f = f.getCanonicalFile();
                    } catch (IOException e) {
                        this.logger.info("Failed to analyze dependency {}: {} cause: {} message: {}" + f.toString(), e.getClass().getName(), e.getCause(), e.getMessage());
                        continue;
                    }
                    Path rPath;
                    File rootDir = new File(root).getAbsoluteFile();
                    // A dependency under the current directory bounds the upward search there;
                    // otherwise the search may climb to the filesystem root.
                    if (f.toPath().startsWith(rootDir.toPath())) {
                        rPath = rootDir.toPath();
                    } else {
                        rPath = findFilesystemRoot(f.toPath());
                    }
                    this.registerEnclosingModule(rPath, rootDir.toPath(), f.toPath());
                } else {
                    // check node module
                    try {
                        File rootDir = new File(root);
                        // Only names missing from this directory's declared dependencies are
                        // recorded as global modules.
                        if (!NodeModuleUtils.hasDependency(rootDir, ref.artifactName)) {
                            this.dependencyResult.addGlobalModule(ref.artifactName);
                        }
                    } catch (AnalysisException | IOException e) {
                        this.logger.info("Failed to check package.json of {}: {} cause: {} message: {}", root,
                                e.getClass().getName(), e.getCause(), e.getMessage());

                    }
                }
            }
        }
    }

    /**
     * Climbs from dep toward rPath one parent at a time and stops at the first directory holding a
     * package.json, matched case-insensitively; rPath itself is never checked. That directory is
     * recorded as a local module unless it is the current one, and queued unless visited. Example:
     * root /app, dep /app/lib/x/index.js, package.json in /app/lib: index.js lists as null,
     * /app/lib/x has none, /app/lib matches and is added.
     */
    private void registerEnclosingModule(Path rPath, Path current, Path dep) {
        Path pathwalk = dep;

        while (!pathwalk.equals(rPath)) {
            File dir = pathwalk.toFile();
            String[] manifests;
            if (dir.exists() && (manifests = dir.list((dir1, name) -> { // iterate over files in the path
                return name.equalsIgnoreCase("package.json");
            })) != null && manifests.length > 0) {
                if (!current.equals(pathwalk)) {
                    String fPath = pathwalk.toString();
                    this.dependencyResult.addLocalModule(fPath);
                    if (!this.visitedDirs.contains(fPath)) {
                        this.pendingDirs.add(fPath);
                    }
                }
                break;
            }
            pathwalk = pathwalk.getParent();
        }
    }

    /**
     * Returns the topmost ancestor, e.g. / for /a/b on Unix-like systems.
     */
    private static Path findFilesystemRoot(Path path) {
        while (path.getParent() != null) {
            path = path.getParent();
        }
        return path;
    }

    /**
     * Read or parse errors are logged and yield an empty set, so one bad file does not stop the
     * walk.
     */
    public Set<LibraryIdentity> parseRequires(String fileName) {
        Set<LibraryIdentity> set = new HashSet();
        try {
            set = AnalysisCache.parseDependencies(fileName);

        } catch (Exception e) {
            // parseDependencies passes IOException and ExecutionException through undeclared
            if (!(e instanceof IOException) && !(e instanceof ExecutionException)) {
                throw e;
            }
            this.logger.info("Failed to parse javascript file: {}  {} cause: {} message: {}", fileName, e.getClass().getName(),
                    e.getCause(), e.getMessage());
        }
        return set;
    }

    /**
     * Breadth-first search under directory. A subdirectory is entered unless its name is excluded
     * or it directly holds a package.json, so nested packages wait for their own turn through
     * pendingDirs. Other entries are kept by absolute path when their name ends with the suffix;
     * the starting directory's own package.json is not checked.
     */
    private Set<String> findJsFiles(File directory) {
        Set<String> fileSet = new HashSet();
        Queue<File> queue = new LinkedList();
        queue.add(directory);

        while (!queue.isEmpty()) {
            File dir = queue.poll();
            File[] subDirs = dir.listFiles();
            if (subDirs != null) {
                Arrays.stream(subDirs).forEach((sub) -> {
                    // descend into directories that are not excluded and contain no package.json
                    if (sub.isDirectory() && !this.excludedDirNames.contains(sub.getName())
                            && Arrays.stream(Objects.requireNonNull(sub.listFiles())).noneMatch((f) -> f.getName().equals("package.json"))) {
                        queue.add(sub);
                    } else if (sub.getName().endsWith(this.fileSuffix)) { // identify files by suffix
                        fileSet.add(sub.getAbsolutePath());
                    }

                });
            }
        }

        return fileSet;
    }
}
