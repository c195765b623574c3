/*
 * Checks .NET dependencies for reachable vulnerable elements. findSourceFiles drops dependencies
 * that have neither hash, and when any sha1 maps to vulnerable elements it extracts the bundled
 * prioritize tool, writes a JSON map of DLL keys to paths, runs the type-dependency exporter and
 * hands its full-type-name renames to the parser. It then collects imprecise entries from the dot
 * graph store and checks each vulnerability from mapVulnerabilitiesToDependencies against its
 * dependency's DLLs, parsing types to see whether the listed class and method exist. The remaining
 * overrides map source files to sha1s, group sha1s by DLL key and collapse generated closure
 * classes in traces.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.InvocationType;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.ClearedDll;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

public final class DotNetAnalyzer extends AbstractGraphAnalyzer {
  /**
   * Set to DEFAULT by the constructor and passed unchanged to each DotNetExporter.
   */
  private ExporterMode exporterMode;
  private final DllHashFilter dllMatcher;
  /**
   * Filled by writeSitePackages with DLL key to absolute path; the local String of the same name
   * in findSourceFiles is the JSON file path instead.
   */
  private HashMap<String, String> sitePackages;
  /**
   * Read back into the parser's renames once the exporter has run.
   */
  private String fullTypeNamesPath;

  public DotNetAnalyzer(EffectiveUsageOptions options) {
    super(options);
    preciseAnalyzer = new DotNetCallGraphBuilder();
    Consumer<String> reporter = (message) -> ViaLogger.getInstance().error(message);
    dllMatcher =  new DllHashFilter();
    // The parser's output goes to an "out" folder under the analysis logs directory, and its
    // errors go to the logger's error channel.
    parser = AnalysisParser.getOrCreateParser(Language.DotNet, viaLogger.getEUALogsDirectory().toString() + File.separator + "out", reporter);
    // Reset before first use so parser state from an earlier analysis does not leak into this one.
    parser.reset();
    this.exporterMode = ExporterMode.DEFAULT;
  }

  @Override
  protected String extractBaseName(String name) {
    return FilenameUtils.removeExtension(new File(name).getName());
  }

  @Override
  protected String getElementSeparator() {
    return ":";
  }

  @Override
  protected String getAppFileType() {
    return "dll";
  }

  @Override
  public boolean isSupportedFileType(File file) {
    // Extension matching ignores case, so "App.DLL" and "tool.Exe" both qualify as long as the
    // file is non-empty.
    return isNonEmptyFile(file) && (file.getName().toLowerCase().endsWith(LibraryExtension.DLL_EXTENSION.extension) || file.getName().toLowerCase().endsWith(LibraryExtension.EXE_EXTENSION.extension));
  }

  @Override
  protected boolean acceptsElement(String libName, DependencyInfo dependencyInfo, boolean isMatch) {
    final String tempLibName = libName.toLowerCase();
    // Native libraries ending in the .so, dylib or underscore extension are rejected; every other
    // name is accepted whatever the dependency info or match flag.
    return !((tempLibName.endsWith(LibraryExtension.SO_EXTENSION.extension) || tempLibName.endsWith(LibraryExtension.UNDERSCORE_EXTENSION.extension)) || tempLibName.endsWith(LibraryExtension.DYLIB_EXTENSION.extension));
  }

  @Override
  @SneakyThrows
  public Map<SourceFile, Set<String>> findSourceFiles(final Collection<DependencyInfo> dependencies, AnalysisVulnerabilityElements analysisVulnerabilityElements, String canonicalAppPath, File baseDir, DotGraphStore dotGraphStore, Map<Path, String> pathToSha1) {
    // filter dependencies without sha1
    viaLogger.log("start filter Dependencies Without Sha1 ... ");
    // The doomed entries are collected into a list before removeAll, so the collection is not
    // changed while it is streamed; peek reports each one once, and the caller's collection must
    // be mutable.
    dependencies.removeAll(dependencies.stream().filter(this::lacksSha1).peek(this::reportMissingSha1).collect(Collectors.toList()));

    // When no sha1 maps to elements, the tool run and rename loading are skipped, but source files
    // are still collected below.
    if(!analysisVulnerabilityElements.getSha1ToElements().isEmpty()) {
      final String dotnetRoot =
          this.reachabilityScanner.extract(config.dotnetToolsDir, this.viaLogger, Language.DotNet.toString(), "dotNet",
              "../dotNet", name -> isPrioritizeFolder(name))
              .resolve("DotnetPrioritize").toFile().getCanonicalPath();
      // appPath is the exporter's folder inside the extracted tool, and workingDirectory is its
      // sibling PrioritizeArParser folder, which findInDlls later passes to the parser.
      this.appPath = Paths.get(dotnetRoot, "PrioritizeTypeDependency");
      this.workingDirectory = Paths.get(appPath.toString(), "../PrioritizeArParser");
      ((DotnetLoader) ((DotNetParser) parser).loader).setDotnetRoot(dotnetRoot);
      logDotDirectoryFilling(baseDir);

      String dotnetPath = DotnetLoader.instance.getDotnetPath();
      // outDir is an "out" folder beside baseDir, resolved to its canonical form.
      File outDir = Paths.get(baseDir.getCanonicalPath(), "../out").toFile()
          .getCanonicalFile();

      // define paths for artifact files
      baseDir.mkdirs();
      // "../out" from outDir leads back into outDir itself, so imports.json and fullTypeNames.json
      // both sit in outDir.
      analysisTarget = Paths.get(outDir.getCanonicalPath(), "../out" + File.separatorChar + "imports.json").toAbsolutePath().toString();
      fullTypeNamesPath = Paths.get(outDir.getCanonicalPath(), "../out" + File.separatorChar + "fullTypeNames.json").toAbsolutePath().toString();

      String sitePackages = writeSitePackages(dependencies, outDir);
      // The exporter takes these positionally: application path, site-packages JSON path,
      // baseDir's parent folder, dotnet executable path.
      String[] args = new String[]{canonicalAppPath, sitePackages, baseDir.getParentFile().toPath().toString(), dotnetPath};

      viaLogger.log("DotNet Type dependency analysis: executing in " + appPath
          + " Args= " + String.join(" ", args));

      DotNetExporter exporter = new DotNetExporter(appPath.toString(), exporterMode, args);
      try {
        String output = exporter.run(appPath.toFile());

        if(!Strings.isNullOrEmpty(output)){
            this.viaLogger.logToFile(output, "dotnet_dot_exporter_output.txt");
        }

      } catch (RuntimeException e) {
        // Only the "no managed metadata" failure gets the EUA190 error code; every runtime failure
        // is still rethrown and ends this method.
        if (e.getMessage()
            .contains(
                "ICSharpCode.Decompiler.Metadata.PEFileNotSupportedException: PE file does not contain any managed metadata")) {
          this.viaLogger.error(MessageCode.EUA190, "", "Invalid dotnet target file: PE file does not contain any managed metadata");
        }
        throw e;
      }

      Map<String, String> renames = VulnerabilityAnalyzer.readJsonFile(fullTypeNamesPath);
      ((DotNetParser) parser).renames = renames;
      // update fields ARCs to full name ARCs
      logDotDirectoryDone(baseDir);
    }
    viaLogger.log("start get Imprecise Entries ... ");
    // Runs whether or not the exporter ran, using the analyzer's base directory rather than the
    // baseDir argument.
    final Map<SourceFile, Set<String>> sourceFileSets = collectSourceFiles(dotGraphStore, getBaseDirectory(), pathToSha1);

    viaLogger.log("start update NotExistingElements ... ");
    Map<AnalysisLibVulnerability, DependencyInfo> notExistingElements = mapVulnerabilitiesToDependencies(analysisVulnerabilityElements, dependencies);
    // Each pair may record a failure status, a no-elements status or bad elements in the shared
    // analysis result.
    notExistingElements.forEach(this::checkVulnerableDlls);

    return sourceFileSets;
  }

  private void reportMissingSha1(DependencyInfo info) {
    reportEmptyDependency(info, info.getArtifactId(), " missing both sha1 and additionalSha1");
  }

  private boolean lacksSha1(DependencyInfo info) {
    // A dependency is dropped only when both hashes are null; either one alone keeps it.
    return info.getSha1() == null && info.getAdditionalSha1() == null;
  }

  private void checkVulnerableDlls(AnalysisLibVulnerability vulnerability, DependencyInfo info) {
    // Values from all path kinds, de-duplicated, are the DLL candidates for this dependency.
    Set<String> dllPaths = new HashSet<>(DependencyPaths.getPathsByKind(info).values());
    // Failure is recorded when there are no paths or any path is missing, unless the dependency is
    // an empty one; the element checks below still run afterwards.
    if ((dllPaths.isEmpty() || !dllPaths.stream().allMatch(this::dllExists)) && !ScopeUtils.isEmptyDependency(info)) {
      viaLogger.error("vulnerable library " + vulnerability.getSha1() + " with " + vulnerability.getVulnerability()
          + " contains invalid dllPaths: " + dllPaths);
      viaLogger.log("updating status: failure for " + vulnerability);
      VulnerabilityAnalyzer.putStatus(vulnerability.getSha1(), VulnerabilityAnalysisResult.Status.FAILURE,
          vulnerability.getVulnerability(), getAnalysisResult());
    }

    // The ClearedDlls marker element is not checked as a type, though collectClearedDlls still
    // reads its cleared DLLs from the unfiltered element list.
    final Set<VulnerableElement> elements =
        vulnerability.getElements().stream().filter(p -> !p.getElement().equals("ClearedDlls.ClearedDlls:ClearedDlls")).collect(Collectors.toSet());
    final Set<ClearedDll> clearedDlls = collectClearedDlls(vulnerability);

    if (!vulnerability.isWhitelisted()) {
      for (VulnerableElement element : elements) {
        // For example ".Ns.Type:Run" becomes type "Ns.Type" and method "Run", while "Ns.Type"
        // gives a null method, which typeMatches treats as type-only.
        String elementName = element.getElement().startsWith(".") ? element.getElement().substring(1) : element.getElement();
        String parsedFullTypeName = elementName.split(":").length > 0 ? elementName.split(":")[0] : elementName;
        String elementMethod = elementName.split(":").length > 1 ? elementName.split(":")[1] : null;

        // DLLs whose hash matches the element's sha1 are tried first; with no match every path of
        // the dependency is searched.
        Set<String> possiblyOptimizedDllSubset = dllMatcher.filterBySha1(dllPaths, element.getSha1());
        if(possiblyOptimizedDllSubset.isEmpty()){
          possiblyOptimizedDllSubset = dllPaths;
        } else {
          ViaLogger.getInstance().log("Found matching dll paths by sha1 : " + possiblyOptimizedDllSubset);
        }
        viaLogger.log("possiblyOptimizedDllSubset: " + possiblyOptimizedDllSubset);

        Set<String> nonClearedDlls =
            dllMatcher.excludeCleared(possiblyOptimizedDllSubset, clearedDlls);
        viaLogger.log("nonClearedDlls: " + nonClearedDlls);

        // An element is flagged only when some candidate DLL is not cleared and none of those DLLs
        // contains it; if all candidates are cleared, nothing is flagged.
        if (!(nonClearedDlls.isEmpty() || findInDlls(parsedFullTypeName, elementMethod, nonClearedDlls))) {
          if (!vulnerability.isWhitelisted()) {
            viaLogger.log("updating status: no elements in database for " + vulnerability);
            resultMapper.updateNoElements(getAnalysisResult(), vulnerability);
          }
          addBadElement(vulnerability, element);
        }
      }
    }
  }

  private boolean dllExists(String dllPath) {
    return dllPath.toLowerCase().endsWith(LibraryExtension.UNDERSCORE_EXTENSION.extension) || new File(dllPath).exists();
  }

  private static Set<ClearedDll> collectClearedDlls(AnalysisLibVulnerability vulnerability) {
    Set<ClearedDll> clearedDlls = new HashSet<>();
    for (VulnerableElement element : vulnerability.getElements()) {
      clearedDlls.addAll(element.getClearedDlls());
    }
    return clearedDlls;
  }

  /**
   * Parses each DLL for the type and returns on the first match; parse exceptions are gathered and
   * logged only when no DLL matched, so one unreadable DLL does not stop the search.
   */
  private boolean findInDlls(String fullTypeName, String method, Set<String> nonClearedDlls) {
    Set<Exception> exceptions = new HashSet<>();
    for (String dllPath : nonClearedDlls) {
      try {
        ARType arFile =
            parser
            .parse(
                new AssemblyTypeKey(dllPath, fullTypeName),
                analysisTarget,
                workingDirectory.toFile())
            .getARFile();
        if (typeMatches(arFile, fullTypeName, method)) {
          return true;
        }
      } catch (Exception e) {
        exceptions.add(e);
      }
    }
    viaLogger.log(
        String.format(
            "Couldn't find %s:%s in DLLs: %s.\nExceptions: %s",
            fullTypeName, method, nonClearedDlls, exceptions));
    return false;
  }

  @SuppressWarnings("Duplicates")
  private boolean typeMatches(ARType arType, String fullTypeName, String methodName) {
    //Check class
    boolean typeFound = false;
    ARType foundClass = null;
    Set<ARType> declarations =
        arType.getDeclarations().stream()
            .filter(d -> d instanceof ARClass || d instanceof ARMethod)
            .collect(Collectors.toSet());
    if (StringUtils.isNotBlank(fullTypeName)) {
      foundClass =
              declarations.stream()
                  .filter(d -> d.getName().equals(fullTypeName))
                  .findFirst()
                  .orElse(null);
    }
    if (foundClass != null) {
      typeFound = true;
    }

    //Check method
    if (typeFound && methodName != null) {
      // The last segment after the final dot, so "Ns.Client.Send" gives "Send"; a name with no dot
      // is taken whole.
      String fullMethodName = fullTypeName.substring(fullTypeName.lastIndexOf(".") + 1);
      //If requested method, result has to match
      if (!(StringUtils.isNotBlank(methodName) && fullMethodName.equals(methodName))) {
        //or contain requested method, as long as its not getter or setter of something else
        if (!StringUtils.isBlank(methodName)) {
          Set<String> names =
              foundClass.getDeclarations().stream()
                  .filter(d -> d instanceof ARMethod)
                  .map(ARType::getName)
                  .collect(Collectors.toSet());

          if (!names.contains(methodName)
              && !names.contains("get_" + methodName)
              && !names.contains("set_" + methodName)) {
            typeFound = false;
          }
        } else {
          typeFound = false;
        }
      }
    }
    if (typeFound) {
      return true;
    }

    //walk subtypes
    for (ARType subType : arType.getDirectSubtypes()) {
      boolean subTypeFound = typeMatches(subType, fullTypeName, methodName);
      if (subTypeFound) {
        return true;
      }
    }

    return false;
  }

  @Override
  public Map<SourceFile, Set<String>> collectSourceFiles(DotGraphStore dotGraphStore, String appPath, Map<Path, String> pathToSha1) {
    return new ImpreciseEntryCollector().collect(appPath, dotGraphStore, pathToSha1);
  }

  @Override
  protected ValuePair<GlobalAnalysisResult, Boolean> analyzeEntry(AnalysisLibVulnerability vulnerability,
                                                      int vulnerabilityCount,
                                                      float progressShare,
                                                      String entry) {
    // Runs before every entry so the precise analyzer is ready for each vulnerability.
    initPreciseAnalyzer();
    return preciseAnalyzer.analyze(vulnerability, vulnerabilityCount, progressShare, entry);
  }

  @SneakyThrows
  private String writeSitePackages(Collection<DependencyInfo> dependencies, File outDir) {
    // The map is rebuilt on each call, and the JSON file is overwritten in outDir.
    String sitePackages = Paths.get(outDir.getCanonicalPath(), "site_packages.json").toString();
    this.sitePackages = new HashMap<>();
    dependencies.forEach(dep -> {
      DependencyPaths.getPathsByKind(dep).forEach((dllName, dllPath) -> {
        File file = new File(dllPath);
        // Paths that do not exist are left out, and a later DLL with the same key replaces an
        // earlier one.
        if(file.exists()){
          this.sitePackages.put(toDllKey(dllName), file.getAbsolutePath());
        }
      });
    });
    try (Writer writer = new FileWriter(sitePackages)) {
      Gson gson = new GsonBuilder().setPrettyPrinting().create();
      gson.toJson(this.sitePackages, writer);
    }
    return sitePackages;
  }

  private static String toDllKey(String dllName) {
    // Characters other than letters, digits, dots and hyphens become dots, then the last extension
    // is cut, so "My Lib+x.dll" becomes "My.Lib.x".
    return FilenameUtils.removeExtension(dllName.replaceAll("[^a-zA-Z0-9.-]", "."));
  }

  private boolean isPrioritizeFolder(String name) {
    // Both substrings must appear in the name for the folder to be picked.
    return name.contains("DotnetPrioritize") && name.contains("publish");
  }

  @Override
  protected Set<String> collectReachableNames(Map<SourceFile, Set<String>> sourceFileSets) {
    // The union of all names across source files, with duplicates merged.
    return sourceFileSets.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
  }

  @Override
  protected Set<String> collectReachableSha1s(Map<SourceFile, Set<String>> sourceFileSets, Map<Path, String> pathToSha1, Map<String, Set<String>> sha1ByKey) {
    final Set<SourceFile> sourceFiles = sourceFileSets.keySet();
    final Set<String> sha1ByKeyKeys = sha1ByKey.keySet();
    for (SourceFile sourceFile: sourceFiles) {
      String sourceFileName = sourceFile.name;
      for (Map.Entry<Path, String> entry : pathToSha1.entrySet()) {
        if(entry.getKey().toString().endsWith(sourceFileName)){
          addEntryToLibrary(sha1ByKey, sourceFile, entry.getValue());
          break;
        } else if (sha1ByKeyKeys.contains(sourceFileName)){
          Set<String> keys = sha1ByKey.get(sourceFileName);
          keys.forEach(key -> addEntryToLibrary(sha1ByKey, sourceFile, key));
          break;
        }
      }
    }
    return sourceFiles.stream().map(SourceFile::getNames).flatMap(Collection::stream).filter(Objects::nonNull).collect(Collectors.toSet());
  }

  @Override
  protected Map<String, Set<String>> groupSha1sByKey(Collection<DependencyInfo> dependencies) {
    // Every path name of a dependency is keyed by toDllKey, and dependencies sharing a key gather
    // their primary sha1s in one set; additionalSha1 is not used.
    Map<String, Set<String>> map = new HashMap<>();
    dependencies.forEach(dependency -> {
      DependencyPaths.getPathsByKind(dependency).forEach((name, path) -> {
        final String key = toDllKey(name);
        map.putIfAbsent(key, new HashSet<>());
        map.get(key).add(dependency.getSha1());
      });
    });
    return map;
  }

  @Override
  protected boolean isIncludedInAnalysis(AnalysisVulnerabilityElements analysisVulnerabilityElements, String matchedFile, DependencyInfo dependencyInfo, boolean isMatch) {
    boolean shouldIncludeInfo = super.isIncludedInAnalysis(analysisVulnerabilityElements, matchedFile, dependencyInfo, isMatch);

    Collection<String> values = DependencyPaths.getPathsByKind(dependencyInfo).values();
    // When the dependency has at least one path, or is an empty dependency, and every path ends
    // with the underscore extension, inclusion follows isMatch alone; with no paths at all
    // allMatch is vacuously true.
    if((!values.isEmpty() || ScopeUtils.isEmptyDependency(dependencyInfo)) && values.stream().allMatch(value -> value.endsWith(LibraryExtension.UNDERSCORE_EXTENSION.extension))){
        shouldIncludeInfo = isMatch;
    }
    return shouldIncludeInfo;
  }

  @Override
  protected GraphPathFinder<String> createTraceFinder() {
      GraphPathFinder<String> graphPathFinder = super.createTraceFinder();

      // convert the displayed path which shows full method names to a path which groups methods by class, merges methods of the generated closure classe with ourer methods
      graphPathFinder.pathBuilder = (path) -> {
          List<PathStep<String>> methodPath = new LinkedList<>();
          for (String method : path) {
              // "A.B.<>c__DisplayClass1_0.<M>b__0" keys on "A.B.<>c__DisplayClass1_0" and
              // "A.B.<Run>d__5" keys on "A.B"; any other method keys on its own full name.
              String className = method.contains("c__DisplayClass") || method.matches(".*d__[0-9]+$") ? method.substring(0, method.lastIndexOf(".")) : method;
              PathStep<String> newPair = new PathStep<>(className, method);
              methodPath.add(newPair);
          }

          return dedupeByKey(methodPath);
      };

      return graphPathFinder;
  }

  @Override
  protected InvocationType invocationTypeOf(PathStep<String> item) {
      // Uses the full method name held in the second slot, not the grouping key.
      return invocationTypeOfClass(item.getSecond());
  }

  /**
   * Drops a step only when its key equals the previous step's key, keeping the first of each run;
   * keys A, A, B, A become A, B, A.
   */
  private static <T extends Object> List<PathStep<T>> dedupeByKey(List<PathStep<T>> path) {
      List<PathStep<T>> dedupedPath = new LinkedList<>();

      PathStep<T> lastSeen = null;
      for (PathStep<T> pair : path) {
          if (lastSeen == null || !lastSeen.first.equals(pair.first)) {
              dedupedPath.add(pair);
          }

          lastSeen = pair;
      }

      return dedupedPath;
  }

}
