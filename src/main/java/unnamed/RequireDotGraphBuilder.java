package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import lorlerix.analysis.utils.ViaLogger;

/**
 * Builds a dot graph for the javascript file and its dependencies.
 */
public final class RequireDotGraphBuilder
{

  private static final ViaLogger log = ViaLogger.getInstance();
  /**
   * Returns -1 on failure, which breaks comparator symmetry and can misorder or duplicate entries
   * in the TreeSets below.
   */
  public static Comparator<String> canonicalPathComparator = (path1, path2) -> {
    try
    {
      return new File(path1).getCanonicalPath().compareTo(new File(path2).getCanonicalPath());
    }
    catch (IOException e)
    {
      log.error(String.format("Failed comparing %s and %s by canonical path. \nException: %s", path1, path2, e.getLocalizedMessage()));
      return -1;
    }
  };

  private final Set<String> pendingModules = new TreeSet<>(canonicalPathComparator);
  private final Set<String> visitedModules = new TreeSet<>(canonicalPathComparator);
  private final RequireCollector requireScanner;

  public RequireDotGraphBuilder()
  {
    this.requireScanner = new RequireCollector();
  }

  private static void appendCanonicalPath(StringBuilder requiredModuleBuilder, File targetFile) throws IOException {
    if (targetFile != null)
    {
      requiredModuleBuilder.append(targetFile.getCanonicalPath());
    }
  }

  /**
   * Breadth of traversal is limited to packages in modulesToFollow; returns a dot graph of require
   * edges between .js files.
   */
  public String buildDotGraph(final String startFile, final Set<ModuleRef> modulesToFollow,
                              final Set<File> excludeFiles) throws IOException, ExecutionException {
    File myStartDir = asDirectory(startFile);


    pendingModules.add(startFile);

    List<String> dotGraphLines = new ArrayList<>();

    while (pendingModules.size() > 0)
    {
      // Checking interruption on each module lets a long scan be cancelled between modules.
      if (Thread.currentThread().isInterrupted())
      {
        final String errorMessage = "Getting JS vulnerable reachable files was interrupted";
        log.log(errorMessage);
        throw new RuntimeException(errorMessage);
      }

      String filePath =  pendingModules.iterator().next();  // the file currently scanned for require calls
      File currentDir = asDirectory(filePath);
      pendingModules.remove(filePath);
      if (!RequireCollector.isNotExcluded(excludeFiles, filePath)) {
        continue;
      }

      if (visitedModules.contains(filePath))
      {
        // This module was already analyzed.
        continue;
      }

      visitedModules.add(filePath);

      // Only modules under the start file must resolve a main file; others may lack one with just
      // a log entry.
      boolean mustFindMain = DependencyPathFinder.isWithinRoot(new File(startFile), new File(filePath));
      requireScanner.collectDependencies(filePath, excludeFiles, mustFindMain);

      Set<String> requiredModules = new HashSet<>(requireScanner.requiredModules);
      // Local files are joined in because they are canonical paths, which are classified as local
      // below.
      requiredModules.addAll(requireScanner.visitedFiles);

      // classify requires to local vs. node modules. For node module requires, resolve module package path;

      for (String requiredModule : requiredModules) {
        String requiredModulePathDot = requiredModule.replace("'", "");

        File requiredModuleDot = new File(requiredModulePathDot);


        boolean isLocal = requiredModuleDot.exists();
        StringBuilder requiredModuleBuilder = new StringBuilder();
        String nodeModuleDir = null;
        if (isLocal) {
          // the require already names an existing path - use its canonical form
          nodeModuleDir = requiredModuleDot.getCanonicalPath();
          requiredModuleBuilder.append(nodeModuleDir);
          requiredModulePathDot = nodeModuleDir;
        }
        else {
          List<File> nodeModulesDirs = nodeModulesDirs(myStartDir, currentDir);

          // try to resolve relative paths starting with ./ or /
          boolean isNodeModule = !(requiredModulePathDot.startsWith(".") || requiredModulePathDot.startsWith("/"));
          if (isNodeModule) {
            nodeModuleDir = resolveInNodeModules(requiredModulePathDot, requiredModuleBuilder, nodeModulesDirs);
          }
          else {
              File resolvedFile = resolveFileCandidate(new File(currentDir, requiredModulePathDot));
              if (resolvedFile != null)
              {
                appendCanonicalPath(requiredModuleBuilder, resolvedFile);
                nodeModuleDir = resolvedFile.getParent();
              }
              else
              {
            nodeModuleDir = resolveMainEntry(new File(currentDir, requiredModulePathDot),requiredModuleBuilder);

              }
            }
        }


        // Only packages whose name and version are in modulesToFollow add edges and are queued;
        // others are dropped.
        if (nodeModuleDir != null && NodeModuleUtils.findPackageId(moduleRoot(nodeModuleDir)).filter(modulesToFollow::contains).isPresent())
        {
          if (requireScanner.requiredBy.containsKey(requiredModulePathDot)) {
            requireScanner.requiredBy.get(requiredModulePathDot).forEach(requiring -> {
                String requiredModuleStrDot = requiredModuleBuilder.toString();
                String requiredModuleDotStr = String.format("\"%s\"->\"%s\"", requiring, requiredModuleStrDot);
                // The linear contains check keeps each edge once; only .js targets become edges,
                // so .json resolutions are skipped.
                if (!dotGraphLines.contains(requiredModuleDotStr)
                    && requiredModuleStrDot.endsWith(".js")) {

                  dotGraphLines.add(requiredModuleDotStr);
                }

              });
          }
          pendingModules.add(nodeModuleDir);
        }

      }
    }


    // Build the dot graph format string from string
    StringBuilder dotGraphStrBuilder = new StringBuilder();
    dotGraphStrBuilder.append("digraph \"DirectedGraph\" {\r\n" +
            "graph [label = \"mydotgrapg\", labelloc=t, concentrate = true];" +
            "center=true;fontsize=6;node [ color=blue," +
            "shape=\"box\"" +
            "fontsize=6," +
            "fontcolor=black," +
            "fontname=Arial];" +

            "edge [ color=black," +
            "fontsize=6," +
            "fontcolor=black," +
            "fontname=Arial]; \r\n");
    dotGraphLines.forEach((line) -> {
      dotGraphStrBuilder.append(line).append("\r\n");
    });
    dotGraphStrBuilder.append("}");

    return dotGraphStrBuilder.toString();
  }

  private static String moduleRoot(final String modulePath)
  {
    File moduleDir = new File(modulePath);
    if (moduleDir.toString().contains("node_modules"))
    { // package path came from node_module
      // Assumes a node_modules or @scope ancestor exists; without one getParentFile eventually
      // returns null and this throws.
      while (!moduleDir.getParentFile().toString().endsWith("node_modules") &&
              !moduleDir.getParentFile().getName().startsWith("@"))
      { // find package path in node_modules

        moduleDir = moduleDir.getParentFile();
      }

    }

    return moduleDir.getPath();           // module path
  }

  private static File asDirectory(final String modulePath)
  {
    File moduleDir = new File(modulePath);
    if (!moduleDir.isDirectory())
    {
      moduleDir = moduleDir.getParentFile();
    }

    return moduleDir;
  }

  /** Resolves a required module inside the given node_modules directories, in order.
   * Appends the resolved file to the builder and returns its directory, or null if it was not found.
   * @param requiredModulePathDot - the name of the required module*/

  private static String resolveInNodeModules(String requiredModulePathDot, StringBuilder requiredModuleBuilder, List<File> nodeModulesDirs) throws IOException {
    String nodeModuleDir;
    for (File moduleDir : nodeModulesDirs) {
      File resolvedFile = resolveFileCandidate(new File(moduleDir, requiredModulePathDot));
      if (resolvedFile != null)
      {
        appendCanonicalPath(requiredModuleBuilder, resolvedFile);
        return resolvedFile.getParent();
      }
      else {
        nodeModuleDir = resolveMainEntry(new File(moduleDir, requiredModulePathDot),requiredModuleBuilder);
        if (nodeModuleDir != null) {
          return nodeModuleDir;
        }
      }
    }
    return null;
  }

  private static File resolveFileCandidate(File candidate) {
    if (candidate.isFile()) {
      return candidate;
    }

    // jsFile
    File jsFile = new File(candidate + ".js");
    if (jsFile.isFile()) {
      return jsFile;
    }

    // jsonFile
    File jsonFile = new File(candidate + ".json");
    if (jsonFile.isFile()) {
      return jsonFile;
    }

    return null;
  }

  /** Create list of node modules built from currentDir up the path to the root module of the graph **/
  private static List<File> nodeModulesDirs(File rootDir, File currentDir) throws IOException {
    List<File> result = new LinkedList<>();
    File currDir = currentDir;
    // Stays under rootDir, so lookup never climbs above the start module; node_modules folders
    // themselves are skipped.
    while (currDir != null && (currDir.getCanonicalPath().startsWith(rootDir.getCanonicalPath())) && (currDir.toPath().getNameCount() > 0))
    {
      if (!currDir.getName().equals("node_modules")) {
        File modulesDir = new File(currDir, "node_modules");
        result.add(modulesDir);
      }
      currDir = currDir.getParentFile();
    }
    return result;
  }

    /** Finds the nearest package.json at or above the given existing path and appends its main entry file
   * (or its index.js) to the builder; a start directory without package.json but with an index.js gives that file.
   * @param packageJsonOrMainDir - the path to start the search from
   * @return the directory of the package.json (or of that index.js), or null if none was found or it is not valid json*/
  private static String resolveMainEntry(final File packageJsonOrMainDir, StringBuilder requiredModuleBuilder) throws IOException {
    File packageJsonDir = null;

    File currentDir = packageJsonOrMainDir;
    File packageJsonFile = null;
    // Climbs from the given path to the nearest package.json; a missing start path finds nothing.
    do {
      if (!currentDir.exists())
      {
        break;
      }
      File filePath = new File(currentDir, "package.json");
      if (filePath.exists())
      {
        packageJsonFile = filePath;
        break;
      }
      // A directory without a package.json of its own loads its index.js, as node does.
      File indexFile = new File(currentDir, "index.js");
      if (currentDir == packageJsonOrMainDir && indexFile.isFile())
      {
        appendCanonicalPath(requiredModuleBuilder, indexFile);
        return currentDir.getPath();
      }
      currentDir = currentDir.getParentFile();
    }
    while (currentDir != null);

    if (packageJsonFile != null && packageJsonFile.isFile())
    {
      packageJsonDir = packageJsonFile.getParentFile();
      String jsContent = FileUtils.readFileToString(packageJsonFile, StandardCharsets.UTF_8);
      try
      {
        JSONObject jsonObj = new JSONObject(jsContent);
        if (jsonObj.has("main"))
        {
          String filePathRel;
          filePathRel = jsonObj.getString("main");
          File dstFileInNodeModulePath = new File(packageJsonDir, filePathRel);

          appendCanonicalPath(requiredModuleBuilder, resolveFileCandidate(dstFileInNodeModulePath));
          // A "main" naming a directory resolves to its index.js.
          if (StringUtils.isBlank(requiredModuleBuilder.toString())) {
            File indexFile = new File(dstFileInNodeModulePath, "index.js");
            appendCanonicalPath(requiredModuleBuilder, resolveFileCandidate(indexFile));
          }
        }
        else
        {
          File indexFile = new File(packageJsonDir, "index.js");

          appendCanonicalPath(requiredModuleBuilder, resolveFileCandidate(indexFile));
        }
        // The directory is returned even if no entry file was appended, so the caller may get an
        // empty builder.
        return packageJsonFile.getParent();
      }
      catch (JSONException e)
      {
        log.log("exception reading " + packageJsonFile + " as json -> " + e.getMessage());
        return null;
      }
    }
    return null;
  }
}
