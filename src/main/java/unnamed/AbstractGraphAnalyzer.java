/*
 * Runs a two-stage reachability check of known library vulnerabilities against an application.
 * analyze maps dependencies by system path, asks the subclass for reachable source files and
 * names, narrows the vulnerable elements to reachable libraries and writes intermediate JSON files
 * to the output directory. The rough stage asks an entry finder, for each vulnerability's classes,
 * for entry files and call edges, and records per entry the scopes of classes lying on paths to
 * the vulnerable ones. The precise stage hands each entry to the subclass's analyzeEntry on a
 * thread pool with a timeout, and falls back to rough graph paths over entryToClasses when entries
 * fail without any confirmation. State shared between the stages lives in fields (entryToClasses,
 * classInvocationTypes, vulnerabilityEntries, failedEntryScopes and the processed-key sets), and
 * analyze sets the app path and class mapper that the precise helpers read.
 */
package unnamed;

import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.InvocationType;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.CVE;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * Subclasses supply the language-specific parts: findSourceFiles, collectReachableNames,
 * getElementSeparator and analyzeEntry. They may also override hooks such as normalizePath,
 * resolvePath, filterElements, beforeRoughAnalysis and onResultReady, which default to
 * pass-through or no-op behaviour.
 */
public abstract class AbstractGraphAnalyzer extends EffectiveUsageAnalysis {

    /**
     * The constructor sets its directory to the configured base directory. The same store is
     * passed to findSourceFiles and to every entry finder during the rough stage.
     */
    protected DotGraphStore dotGraphStore = new DotGraphStore();
    /**
     * Name matcher handed to each entry finder built by createEntryAnalyzer. Replacing it changes
     * how every later rough run selects entries.
     */
    protected EntryClassifier traceSelector;
    /**
     * Maps vulnerability to entry to scopes, where each scope is a set of class names on call
     * paths from the entry to the vulnerable classes, with the entry itself included.
     * recordEntryScopes fills it during the rough stage, and it is read again when an entry's
     * precise run fails.
     */
    protected Map<AnalysisLibVulnerability, Map<String, Set<Set<String>>>> vulnerabilityEntries;
    /**
     * Per entry, holds the scopes copied from vulnerabilityEntries for entries whose precise run
     * threw. The map is handed to the precise analyzer in initPreciseAnalyzer.
     */
    private Map<String, Set<Set<String>>> failedEntryScopes;

    /**
     * Replaced in analyze by the union of all reachable library names, which then includes every
     * sha1 of the group each library was matched to.
     */
    private Set<String> reachableSha1s = new HashSet<>();
    protected RunningJarExtractor reachabilityScanner;
    /**
     * Stays false when shouldExtract throws, because the constructor swallows that exception.
     */
    protected boolean reachabilityEnabled;

    protected Path appPath;
    protected Path workingDirectory;
    protected Set<File> reachableFiles;
    protected TriPredicate<String, String, String> entryTraceFilter;
    protected String analysisTarget;
    protected AnalysisParser parser;
    protected CallGraphAnalyzer preciseAnalyzer;
    /**
     * Adjacency map from a class to the classes it reaches, unioned from the dependency edges of
     * every entry finder. createTraceFinder uses it as the neighbour lookup for rough traces.
     */
    protected final Map<String, Set<String>> entryToClasses;
    /**
     * Maps class name to invocation type, filled from each entry finder. buildTrace reads it, and
     * classes missing here become EXTENSION.
     */
    protected final Map<String, InvocationType> classInvocationTypes;
    protected Set<SourceFile> reachableLibraries;
    /**
     * Created only in the constructor, so keys built from app path, class names, artifact and
     * vulnerability id persist across analyze calls on the same instance. A repeated combination
     * is therefore skipped in later runs.
     */
    private Set<String> processedTraceKeys;
    /**
     * Reset at the start of each analyze. It holds both sha1-plus-vulnerability keys and
     * app-path-plus-vulnerability-plus-classes keys, so each vulnerability is roughly analysed at
     * most once per run.
     */
    private Set<String> processedCveKeys;
    /**
     * Absolute app path stored by resolveAppPath and passed on to the precise analyzer.
     */
    private String resolvedAppPath;
    /**
     * Sum of all durations given to recordDuration. It starts at zero in the constructor and is
     * never reset, so it accumulates over the instance's lifetime; analyze logs it at the end of
     * each run.
     */
    private Duration totalDuration;
    /**
     * Built from the dependencies on each analyze call. recordRoughTraces uses it to turn element
     * names into relative ones.
     */
    private RelativePathResolver classMapper;

    /**
     * Only the state needed before analyze is created here. processedCveKeys and classMapper are
     * created per run inside analyze, and the reachability flag comes from the scanner's locator.
     */
    public AbstractGraphAnalyzer(EffectiveUsageOptions options) {
        super(options);
        this.traceSelector = new DefaultNameMatcher();
        this.vulnerabilityEntries = new HashMap<>();
        this.failedEntryScopes = new HashMap<>();
        this.reachableFiles = new HashSet<>();
        this.processedTraceKeys = new HashSet<>();
        this.entryToClasses = new HashMap<>();
        this.classInvocationTypes = new HashMap<>();
        this.totalDuration = Duration.ZERO;
        this.dotGraphStore.directory = options.getBaseDir();
        this.reachabilityScanner = new RunningJarExtractor();

        try {
            this.reachabilityEnabled = this.reachabilityScanner.locator.shouldExtract();
        } catch (Exception e) {
            // reachability stays disabled
        }

    }

    /**
     * Pipeline order: dependencies are mapped by system path and the app path is resolved. Next,
     * reachable libraries, names and sha1s are computed and the vulnerable elements are narrowed.
     * Finally the rough stage finds entries per vulnerability and the precise stage confirms them.
     * The returned object is the shared one from getAnalysisResult, so statuses written during the
     * rough stage end up in it. SneakyThrows lets IOException from canonical paths and file writes
     * escape without being declared.
     */
    @Override
    @SneakyThrows
    public final GlobalAnalysisResult analyze(AnalysisRequest request) {
        Collection<DependencyInfo> dependencyInfos = request.dependencies;
        // Only dependencies with a system path appear here, at most one per path string. Each is
        // mapped to its sha1, or to an empty value when the sha1 is missing.
        Map<Path, String> pathToSha1 = this.deduplicate(dependencyInfos);
        Path resolvedPath = this.resolveAppPath(request.appPathValue, request.pathSet, pathToSha1);
        // Null means resolvePath threw UnsupportedAnalysisException. The run then stops before any
        // analysis and returns a result built with the true flag.
        if (resolvedPath == null) {
            return new GlobalAnalysisResult(true);
        }
        // Initialised with the base directory here, before the DependencyPaths calls made by the
        // grouping and path-matching steps below.
        DependencyPaths.init(this.config.getBaseDir());
        // Cleared per run, so vulnerabilities seen in an earlier run are analysed again;
        // processedTraceKeys is not cleared.
        this.processedCveKeys = new HashSet<>();
        this.classMapper = new RelativePathResolver(this.dependencies);
        this.progress.advanceStep(this.getParallelism());
        // The clone is taken before any filtering. The rough stage later removes the sha1s of
        // failing vulnerabilities from it, and onResultReady receives what is left.
        AnalysisVulnerabilityElements clonedElements = request.elements.getClone();
        // getCanonicalPath can throw IOException, which leaves analyze unwrapped through
        // SneakyThrows.
        Map<SourceFile, Set<String>> sourceFiles = this.findSourceFiles(dependencyInfos, request.elements, resolvedPath.toFile().getCanonicalPath(), new File(this.config.getBaseDir()), this.dotGraphStore, pathToSha1);
        // Same key set as the map returned by findSourceFiles, exposed to subclasses.
        this.reachableLibraries = sourceFiles.keySet();
        Set<String> reachableNames = this.collectReachableNames(sourceFiles);
        this.progress.advanceStep(this.getParallelism());
        this.viaLogger.safeLogInfo("reachableFileNames: ", reachableNames);
        this.progress.advanceStep(this.getParallelism());
        // Groups sha1s by DependencyPaths group key, so a library matched to one sha1 is credited
        // with every sha1 of its group.
        Map<String, Set<String>> sha1sByKey = this.groupSha1sByKey(dependencyInfos);
        // The result is the union of all names of every reachable library. After
        // collectReachableSha1s, these names include the sha1s of each matched group alongside any
        // names the library already held.
        this.reachableSha1s = this.collectReachableSha1s(sourceFiles, pathToSha1, sha1sByKey);
        this.viaLogger.safeLogInfo("reachableSha1s: ", this.reachableSha1s);
        // The default keeps a sha1 only if it is in reachableSha1s and belongs to a known
        // dependency. reachableNames is passed along for overrides.
        AnalysisVulnerabilityElements vulnerableElements = this.filterElements(dependencyInfos, clonedElements, this.reachableSha1s, reachableNames);
        this.viaLogger.safeLogInfo("vulnerableEntities: ", vulnerableElements);
        this.progress.advanceStep(this.getParallelism());
        // Both files receive the toString of the collections on one line each. PrintWriter
        // truncates an existing file before writing.
        String reachableEntitiesPath = this.config.outputDir + File.separator + "ImpreciseReachableEntities.json";
        File reachableEntitiesFile = new File(reachableEntitiesPath);
        if (!reachableEntitiesFile.exists()) {
            reachableEntitiesFile.createNewFile();
        }
        PrintWriter reachableWriter = new PrintWriter(reachableEntitiesPath);
        reachableWriter.println(reachableNames);
        reachableWriter.close();
        PrintWriter vulnerableWriter = new PrintWriter(this.config.outputDir + File.separator + "vulnerableEntities.json");
        vulnerableWriter.println(vulnerableElements);
        vulnerableWriter.close();
        Path normalizedPath = this.normalizePath(resolvedPath);
        // Nothing vulnerable is reachable, so the run ends with an empty result, unless the
        // configured level is ReflectionAnalysis, which continues regardless.
        if (vulnerableElements.getSha1ToElements().isEmpty() && this.config.level.level != AnalysisLevel.ReflectionAnalysis.level) {
            return new GlobalAnalysisResult();
        }
        // request.elements is the unfiltered input. The rough stage filters its vulnerabilities by
        // reachable names and stores the result in vulnerableElements.
        AnalysisVulnerabilityElements originalElements = request.elements;
        this.metadata.startRoughAnalysis();
        this.viaLogger.log("Start rough analysis");
        this.progress.advanceStep(this.getParallelism());
        this.metadata.startRoughPreprocess();
        // Hook called with the unfiltered elements and the normalised app path; it is a no-op by
        // default.
        this.beforeRoughAnalysis(originalElements, normalizedPath);
        // Besides returning entries per vulnerability as sorted by resultMapper, this replaces
        // vulnerableElements' map with reachable-filtered copies built from every sha1 of
        // originalElements.
        Map<AnalysisLibVulnerability, List<String>> entriesByVulnerability = this.buildRoughTraces(originalElements, normalizedPath, clonedElements, reachableNames, vulnerableElements);
        this.viaLogger.log("End rough analysis");
        this.metadata.endRoughAnalysis();
        // put the elements of the original vulnerabilities back onto the matching filtered ones
        originalElements.getSha1ToElements().entrySet().stream()
                .filter(entry -> vulnerableElements.getSha1ToElements().containsKey(entry.getKey())).forEach(entry -> {
            // Vulnerabilities are matched by vulnerability id within the same sha1, so one
            // original can refill several filtered entries if ids repeat.
            Collection<AnalysisLibVulnerability> filtered = vulnerableElements.getSha1ToElements().get(entry.getKey());
            entry.getValue().forEach(vulnerability -> filtered.stream()
                    .filter(match -> match.getVulnerability().equals(vulnerability.getVulnerability()))
                    .forEach(match -> {
                // The elements are copied before removeAll, so the refill still works if match and
                // vulnerability share one element collection. Afterwards each filtered
                // vulnerability carries its full original element set again.
                HashSet<VulnerableElement> originalVulnerableElements = new HashSet<>(vulnerability.getElements());
                match.removeAll();
                match.addElements(originalVulnerableElements);
            }));
        });
        this.viaLogger.safeLogInfo("setOfEntryClass: ", entriesByVulnerability);
        this.progress.advanceStep(this.getParallelism());
        if (this.config.isPreciseMode() || this.config.isVerboseMode()) {
            this.metadata.startPreciseAnalysis();
            this.viaLogger.log("Start precise analysis - libToEntries " + entriesByVulnerability.size());
        }
        // putStatus also records rough-stage failures in getAnalysisResult, so the returned result
        // carries both those statuses and the precise results.
        GlobalAnalysisResult result = this.getAnalysisResult();
        // True whenever at least one vulnerability has an entries list, even an empty one, because
        // values().size() equals the map's size.
        if (entriesByVulnerability.values().size() > 0) {
            // A one-element array lets the task lambda in runEntriesForCve add each entry's share
            // of progress and pass the running total to analyzeEntry.
            float[] progressShare = {0.0F};
            result.appendResults(this.runPreciseAnalysis(entriesByVulnerability, progressShare));
            this.progress.advanceStep(this.getParallelism());
            progressShare[0] += 1.0F;
        }
        // paths.json receives the final result's toString, including any rough fallback traces.
        PrintWriter pathsWriter = new PrintWriter(this.config.outputDir + File.separator + "paths.json");
        pathsWriter.println(result.toString());
        pathsWriter.close();
        this.progress.advanceStep(this.getParallelism());
        if (this.config.isPreciseMode() || this.config.isVerboseMode()) {
            this.viaLogger.log("End precise analysis");
            this.metadata.endPreciseAnalysis();
        }
        // Hook for subclasses. It receives the clone with failing sha1s removed and the finished
        // result.
        this.onResultReady(dependencyInfos, normalizedPath, clonedElements, result);
        // An app path inside the EUA logs directory is deleted once the result is ready; paths
        // elsewhere are left in place.
        if (normalizedPath.startsWith(this.viaLogger.getEUALogsDirectory())) {
            FileUtils.deleteQuietly(normalizedPath.toFile());
        }
        // totalDuration is not reset between runs, so on a reused instance this figure includes
        // earlier runs.
        this.viaLogger.log(this.getClass().getSimpleName() + ": Total duration benchmarked = " + this.totalDuration.toMillis() + "ms", "performance_debug_info.txt");
        return result;
    }

    /**
     * Returns null on UnsupportedAnalysisException. The resolved path is also kept for
     * initPreciseAnalyzer.
     */
    private Path resolveAppPath(String appPathValue, StringSet pathSet, Map<Path, String> pathToSha1) {
        try {
            // toAbsolutePath resolves a relative value against the process working directory. The
            // string form is kept for initPreciseAnalyzer.
            Path path = this.resolvePath(appPathValue, pathToSha1, pathSet).toFile().toPath().toAbsolutePath();
            this.resolvedAppPath = path.toString();
            return path;
        } catch (UnsupportedAnalysisException e) {
            this.viaLogger.error("Failed to calculate appPath.", e);
            return null;
        }
    }

    /**
     * Returns a key-set view backed by the returned map, not a copy. roughAnalyzeSha1 also uses
     * its size as the progress denominator.
     */
    private static Set<String> getSha1s(AnalysisVulnerabilityElements elements) {
        return elements.getSha1ToElements().keySet();
    }

    protected AnalysisVulnerabilityElements filterElements(Collection<DependencyInfo> dependencyInfos, AnalysisVulnerabilityElements elements, Set<String> reachableSha1s, Set<String> reachableNames) {
        return this.filterByDependencies(dependencyInfos, elements, reachableSha1s);
    }

    /**
     * Dependencies with the same DependencyPaths group key share one set. For example, sha1s a and
     * b under key k give {k: {a, b}}. A null sha1 is stored as a null member, which
     * addEntryToLibrary later drops.
     */
    protected Map<String, Set<String>> groupSha1sByKey(Collection<DependencyInfo> dependencyInfos) {
        HashMap<String, Set<String>> sha1sByKey = new HashMap<>();
        dependencyInfos.forEach((info) -> {
            String key = DependencyPaths.getGroupKey(info);
            sha1sByKey.putIfAbsent(key, new HashSet<>());
            sha1sByKey.get(key).add(info.getSha1());
        });
        return sha1sByKey;
    }

    /**
     * For each library, the first path in pathToSha1 whose normalised form equals the library path
     * supplies a sha1, and that sha1's whole group is added to the library's names. A library with
     * no matching path keeps its names unchanged. For example, library /x/lib.jar matching path
     * /x/lib.jar with sha1 a in group {a, b} gains a and b. The result is the non-null union of
     * all library names.
     */
    protected Set<String> collectReachableSha1s(Map<SourceFile, Set<String>> sourceFiles, Map<Path, String> pathToSha1, Map<String, Set<String>> sha1sByKey) {
        Set<SourceFile> libraries = sourceFiles.keySet();
        Iterator<SourceFile> libraryIterator = libraries.iterator();

        while(libraryIterator.hasNext()) {
            SourceFile library = libraryIterator.next();
            Iterator<Map.Entry<Path, String>> pathIterator = pathToSha1.entrySet().iterator();

            while(pathIterator.hasNext()) {
                Map.Entry<Path, String> pathEntry = pathIterator.next();
                String path = pathEntry.getKey().toString();
                String sha1 = pathEntry.getValue();
                if (this.matchesPath(library, path)) {
                    addEntryToLibrary(sha1sByKey, library, sha1);
                    // Only the first matching path counts, so when several paths normalise to the
                    // same form, the later sha1s are ignored.
                    break;
                }
            }
        }

        return libraries.stream().map(SourceFile::getNames).flatMap(Collection::stream).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    /**
     * Both sides go through DependencyPaths.normalize, so differences that normalisation removes
     * do not block a match.
     */
    protected boolean matchesPath(SourceFile library, String path) {
        return DependencyPaths.normalize(library.getPath().toString()).equals(DependencyPaths.normalize(path));
    }

    /**
     * The do-while scans groups until one contains the sha1, and returns without change if none
     * does. Only the first containing group is used, and its null members are skipped.
     */
    protected static void addEntryToLibrary(Map<String, Set<String>> sha1sByKey, SourceFile library, String sha1) {
        Iterator<Set<String>> groups = sha1sByKey.values().iterator();

        Set<String> group;
        do {
            if (!groups.hasNext()) {
                return;
            }

            group = groups.next();
        } while(!group.contains(sha1));

        group.stream().filter(Objects::nonNull).forEach(library::addName);
    }

    /**
     * Keeps a sha1 entry only if the sha1 is reachable and is also a key of utils.groupBySha1 over
     * the dependencies. Entries failing either check are dropped along with all their
     * vulnerabilities.
     */
    public AnalysisVulnerabilityElements filterByDependencies(Collection<DependencyInfo> dependencyInfos, AnalysisVulnerabilityElements elements, Collection<String> reachableSha1s) {
        Map sha1Groups = this.utils.groupBySha1(dependencyInfos);
        Map filtered = new HashMap();
        Iterator iterator = elements.getSha1ToElements().entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            String sha1 = (String)entry.getKey();
            Collection vulnerabilities = (Collection)entry.getValue();
            if (reachableSha1s.contains(sha1) && sha1Groups.containsKey(sha1)) {
                filtered.putIfAbsent(sha1, vulnerabilities);
            }
        }

        return new AnalysisVulnerabilityElements(filtered);
    }

    /**
     * Dependencies without a system path are dropped. Among those sharing a system path string,
     * only the first reached in stream order is kept, tracked in seenPaths, so toMap never sees
     * the same path string twice. A missing sha1 becomes an empty value through sha1OrEmpty, which
     * also avoids the null values toMap rejects.
     */
    protected Map<Path, String> deduplicate(Collection<DependencyInfo> dependencyInfos) {
        Stream<DependencyInfo> withSystemPath = dependencyInfos.stream().filter((info) -> {
            return info.getSystemPath() != null;
        });
        Function<DependencyInfo, Object> systemPathOf = DependencyInfo::getSystemPath;
        // only the first dependency of each system path is kept
        ConcurrentHashMap<Object, Boolean> seenPaths = new ConcurrentHashMap<>();
        return withSystemPath.filter((info) -> {
            return seenPaths.putIfAbsent(systemPathOf.apply(info), Boolean.TRUE) == null;
        }).collect(Collectors.toMap((info) -> {
            return Paths.get(info.getSystemPath());
        }, this::sha1OrEmpty));
    }

    /**
     * Turns on the base class's app path check for every subclass.
     */
    @Override
    protected boolean isAppPathCheckEnabled() {
        return true;
    }

    /**
     * Identity by default. A subclass can return a different path, which is then used for the
     * rough stage, the result hook and the final deletion check.
     */
    protected Path normalizePath(Path path) {
        return path;
    }

    /**
     * First replaces each vulnerability by a copy filtered with filterReachableElements against
     * reachableNames and the subclass's element separator, keyed by sha1, and stores the copies
     * into vulnerableElements. It then runs the rough stage and sorts the entries per
     * vulnerability, using the entry class and count maps filled along the way.
     */
    public Map<AnalysisLibVulnerability, List<String>> buildRoughTraces(AnalysisVulnerabilityElements elements, Path path, AnalysisVulnerabilityElements clonedElements, Set<String> reachableNames, AnalysisVulnerabilityElements vulnerableElements) {
        Map filteredElements = new HashMap();
        Iterator iterator = elements.getSha1ToElements().entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            String sha1 = (String)entry.getKey();
            Set filtered = new HashSet();
            for (AnalysisLibVulnerability vulnerability : (Collection<AnalysisLibVulnerability>)entry.getValue()) {
                filtered.add(VulnerabilityAnalyzer.filterReachableElements(vulnerability, reachableNames, this.getElementSeparator()));
            }
            filteredElements.putIfAbsent(sha1, filtered);
        }

        vulnerableElements.setSha1ToElements(filteredElements);
        this.metadata.endRoughPreprocess();
        HashMap<String, Integer> entryCounts = new HashMap<>();
        HashMap<String, Set<String>> entryClasses = new HashMap<>();
        HashMap<String, Set<AnalysisLibVulnerability>> entryToVulnerabilities = new HashMap<>();
        // The three maps start empty and roughAnalyzeEntry fills them in place before resultMapper
        // reads them.
        this.roughAnalyzeEntry(canonicalPathOf(path), vulnerableElements, clonedElements, this.config.strictMode, this.dotGraphStore, entryToVulnerabilities, entryClasses, entryCounts);
        return this.resultMapper.sortEntriesByVulnerability(entryToVulnerabilities, entryClasses, entryCounts);
    }

    /**
     * Converts the checked IOException into a RuntimeException that names the path, so the call
     * can be used inside expressions.
     */
    private static String canonicalPathOf(Path path) {
        try {
            return path.toFile().getCanonicalPath();
        } catch (IOException e) {
            throw new RuntimeException("Failed getting canonical path for: " + path, e);
        }
    }

    /**
     * Separator passed to filterReachableElements when matching element names against reachable
     * names.
     */
    protected abstract String getElementSeparator();

    /**
     * Processes sha1s in key-set order. The processed counter is the number of sha1s already
     * finished and feeds the progress bar. After each sha1, the whole sha1 entry of every failed
     * vulnerability is removed from clonedElements.
     */
    private Set<String> roughAnalyzeEntry(String canonicalAppPath, AnalysisVulnerabilityElements elements, AnalysisVulnerabilityElements clonedElements, boolean strict, DotGraphStore dotGraphStore, Map<String, Set<AnalysisLibVulnerability>> entryToVulnerabilities, Map<String, Set<String>> entryClasses, Map<String, Integer> entryCounts) {
        HashSet<String> entries = new HashSet<>();
        float processed = 0.0F;
        new RoughAnalysisState();
        Iterator<String> iterator = getSha1s(elements).iterator();

        while(iterator.hasNext()) {
            String sha1 = iterator.next();
            Set<AnalysisLibVulnerability> failed = this.roughAnalyzeSha1(canonicalAppPath, elements, strict, entries, sha1, dotGraphStore, entryToVulnerabilities, processed, entryClasses, entryCounts);
            ++processed;
            removeVulnerabilities(clonedElements, failed);
        }

        return entries;
    }

    /**
     * Only vulnerabilities whose own sha1 equals the key are analysed. Progress is (processed +
     * index/total) divided by the number of sha1s. For example, with 4 sha1s, on the second sha1
     * (processed 1) at the third of 4 vulnerabilities, this gives (1 + 0.75)/4, or 43.75 percent.
     */
    private Set<AnalysisLibVulnerability> roughAnalyzeSha1(String canonicalAppPath, AnalysisVulnerabilityElements elements, boolean strict, Set<String> entries, String sha1, DotGraphStore dotGraphStore, Map<String, Set<AnalysisLibVulnerability>> entryToVulnerabilities, float processed, Map<String, Set<String>> entryClasses, Map<String, Integer> entryCounts) {
        HashSet<AnalysisLibVulnerability> failed = new HashSet<>();
        Collection<AnalysisLibVulnerability> vulnerabilities = elements.getSha1ToElements().get(sha1);
        int index = 0;
        int total = vulnerabilities.size();
        Iterator<AnalysisLibVulnerability> iterator = vulnerabilities.iterator();

        while(iterator.hasNext()) {
            AnalysisLibVulnerability vulnerability = iterator.next();
            ++index;
            CVE cve = new CVE(vulnerability.getVulnerability(), vulnerability.getSha1());
            double done = (double)processed + (double)index / (double)total;
            this.progress.updateProgress(100.0D * (done / (double)getSha1s(elements).size()), this.getParallelism());
            if (vulnerability.getSha1().equals(sha1)) {
                this.metadata.startCveRough(cve);
                // The key is added before any work, so a vulnerability that fails or lacks an
                // artifact id is not retried in this run.
                String cveKey = vulnerability.getSha1() + vulnerability.getVulnerability();
                if (!this.processedCveKeys.contains(cveKey)) {
                    this.processedCveKeys.add(cveKey);
                    // Called outside the try blocks, so an exception here leaves the method
                    // instead of marking the vulnerability failed.
                    Set<String> classNames = this.getVulnerableClassNames(vulnerability);

                    try {
                        String artifactId = vulnerability.getArtifactId();
                        // A null or empty artifact id skips the vulnerability silently: no entries
                        // are found and no failure is recorded.
                        if (artifactId != null && !"".equals(artifactId)) {
                            // Checked against the instance-wide set, and added to it only after
                            // the entry search succeeds.
                            String traceKey = canonicalAppPath + classNames.toString() + artifactId + vulnerability.getVulnerability();
                            if (!this.processedTraceKeys.contains(traceKey)) {
                                try {
                                    // Second guard, keyed on the vulnerability's toString and
                                    // class names, stored in the per-run set.
                                    String entryKey = canonicalAppPath + vulnerability + classNames;
                                    if (!this.processedCveKeys.contains(entryKey)) {
                                        this.processedCveKeys.add(entryKey);
                                        AggregatedGraphBuilder finder = this.createEntryAnalyzer(entryClasses, entryCounts);
                                        // The finder searches under the base directory for files
                                        // containing the vulnerable class names. The app file's
                                        // name up to its first dot serves as the base name.
                                        Set<String> entryFiles = finder.getFilesContainingVulnerableStrings(this.extractBaseName(canonicalAppPath), classNames, this.config.getBaseDir() + File.separator, dotGraphStore, this.utils);
                                        addVulnerabilityToEntries(entryToVulnerabilities, vulnerability, entryFiles);
                                        // Edges and invocation types from every finder are merged
                                        // into the instance maps, where later rough trace building
                                        // reads them.
                                        this.mergeEntryClasses(finder.getDependencyEdges());
                                        this.classInvocationTypes.putAll(finder.getInvocationTypes());
                                        entries.addAll(entryFiles);
                                        this.processedTraceKeys.add(traceKey);
                                        // Walks this finder's own edges from each entry and
                                        // records the resulting scopes for the vulnerability in
                                        // vulnerabilityEntries.
                                        this.traverseEntries(entryFiles, finder, classNames, vulnerability);
                                    }
                                } catch (Exception e) {
                                    // Only strict mode logs the details and marks the
                                    // vulnerability FAILURE in the shared result; in both modes it
                                    // counts as failed.
                                    if (strict) {
                                        String[] details = new String[]{"can not find entryClass for CVE: " + vulnerability.getVulnerability(), "can not find entryClass for sha1: " + vulnerability.getSha1(), "can not file classes:" + classNames, "can not file appPath: " + canonicalAppPath, "exception details: " + e.getMessage()};
                                        this.viaLogger.log(MessageCode.EUA115 + ": " + String.join(System.lineSeparator(), details));
                                        VulnerabilityAnalyzer.putStatus(vulnerability.getSha1(), VulnerabilityAnalysisResult.Status.FAILURE, vulnerability.getVulnerability(), this.getAnalysisResult());
                                    }

                                    failed.add(vulnerability);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Catches exceptions raised outside the inner try, such as the artifact
                        // lookup or key building, and any thrown by the strict-mode handler
                        // itself.
                        this.viaLogger.error(MessageCode.EUA160, "", ":" + e.getMessage());
                        e.printStackTrace();
                        failed.add(vulnerability);
                    }
                }

                this.metadata.endCveRough(cve);
            }
        }

        return failed;
    }

    /**
     * dotnet at RoughAnalysis level gets a ReachableEntryFinder, and every other combination a
     * DefaultVulnerabilityEntryGetter. Both receive the shared entry class and count maps, the
     * same two fixed limits and the trace selector.
     */
    protected AggregatedGraphBuilder createEntryAnalyzer(Map<String, Set<String>> entryClasses, Map<String, Integer> entryCounts) {
        EffectiveUsageOptions context = this.config;
        EntryClassifier selector = this.traceSelector;
        if ("dotnet".equals(context.language) && context.level.level == AnalysisLevel.RoughAnalysis.level) {
            context.getLimitSettings();
            context.getLimitSettings();
            return new ReachableEntryFinder(entryClasses, entryCounts, 90000, 200000, selector);
        }

        context.getLimitSettings();
        context.getLimitSettings();
        return new DefaultVulnerabilityEntryGetter(entryClasses, entryCounts, 90000, 200000, selector);
    }

    /**
     * Dots are replaced by a marker before splitting, so the result is the file name up to its
     * first dot; for example, app.v1.jar gives app.
     */
    protected String extractBaseName(String path) {
        return (new File(path)).getName().replace(".", "__DOT__").split("__DOT__")[0];
    }

    /**
     * Each entry gets a fresh scope set holding one empty set and a fresh visited set, so walks
     * from different entries share no state.
     */
    private void traverseEntries(Set<String> entries, AggregatedGraphBuilder finder, Set<String> classNames, AnalysisLibVulnerability vulnerability) {
        Iterator<String> iterator = entries.iterator();

        while(iterator.hasNext()) {
            String entry = iterator.next();
            Map<String, Set<String>> edges = finder.getDependencyEdges();
            HashSet<Set<String>> scopes = new HashSet<>();
            scopes.add(new HashSet<>());
            LinkedList<String> path = new LinkedList<>();
            path.add(entry);
            this.walkCallGraph(path, edges, classNames, scopes, new HashSet<>());
            // The walk fills only the single starting set, so merging yields one set holding
            // exactly that set's contents.
            Set<Set<String>> merged = mergeScopes(scopes);
            this.recordEntryScopes(entry, merged, vulnerability);
        }

    }

    /**
     * Adds the entry to each scope in place, then appends the scopes to this vulnerability's entry
     * slot, creating the slot first if needed.
     */
    protected void recordEntryScopes(String entry, Set<Set<String>> scopes, AnalysisLibVulnerability vulnerability) {
        this.ensureEntry(entry, vulnerability);
        Iterator<Set<String>> iterator = scopes.iterator();

        while(iterator.hasNext()) {
            Set<String> scope = iterator.next();
            scope.add(entry);
        }

        this.vulnerabilityEntries.get(vulnerability).get(entry).addAll(scopes);
    }

    /**
     * Creates the empty nested containers only when absent, so earlier scopes for the same
     * vulnerability and entry are kept.
     */
    protected final void ensureEntry(String entry, AnalysisLibVulnerability vulnerability) {
        this.vulnerabilityEntries.putIfAbsent(vulnerability, new HashMap<>());
        this.vulnerabilityEntries.get(vulnerability).putIfAbsent(entry, new HashSet<>());
    }

    /**
     * Unions every scope into one set and returns a set containing just that union. Empty input
     * still yields one empty set.
     */
    private static Set<Set<String>> mergeScopes(Set<Set<String>> scopes) {
        HashSet<Set<String>> result = new HashSet<>();
        HashSet<String> merged = new HashSet<>();
        Iterator<Set<String>> iterator = scopes.iterator();

        while(iterator.hasNext()) {
            Set<String> scope = iterator.next();
            merged.addAll(scope);
        }

        result.add(merged);
        return result;
    }

    /**
     * Depth-first walk from the last node of path, with visited shared by the whole walk so each
     * node is expanded once. When the current node calls a target, the target and the whole
     * current path go into the scope. An already visited callee that is in the scope also adds the
     * current path, so later routes into a known path are kept. For example, edges A to B and B to
     * V with target V give scope {A, B, V}. With no targets, nothing is explored.
     */
    public void walkCallGraph(List<String> path, Map<String, Set<String>> edges, Set<String> targets, Set<Set<String>> scopes, Set<String> visited) {
        String current = path.get(path.size() - 1);
        visited.add(current);
        Set<String> callees = edges.getOrDefault(current, Collections.emptySet());
        Iterator<String> targetIterator = targets.iterator();

        while(targetIterator.hasNext()) {
            String target = targetIterator.next();
            if (callees.contains(target)) {
                // traverseEntries passes exactly one scope, so iterator().next() always reaches
                // that same set.
                scopes.iterator().next().add(target);
                scopes.iterator().next().addAll(path);
            }

            // The callee loop sits inside the target loop. After the first target every callee is
            // visited, so later passes only add paths for callees already in the scope.
            Iterator<String> calleeIterator = callees.iterator();

            while(calleeIterator.hasNext()) {
                String callee = calleeIterator.next();
                if (!visited.contains(callee)) {
                    // The callee is appended before recursing and removed after, keeping path
                    // equal to the current route. Since visited rules out a second occurrence,
                    // remove drops the right element.
                    path.add(callee);
                    this.walkCallGraph(path, edges, targets, scopes, visited);
                    path.remove(callee);
                } else if (scopes.iterator().next().contains(callee)) {
                    scopes.iterator().next().addAll(path);
                }
            }
        }

    }

    /**
     * Keeps the text before the first colon of each element, so com.x.Foo:bar:12 gives com.x.Foo,
     * whereas stripLineNumber cuts at the last colon. Duplicates collapse in the set.
     */
    protected Set<String> getVulnerableClassNames(AnalysisLibVulnerability vulnerability) {
        HashSet<String> classNames = new HashSet<>();
        Iterator<VulnerableElement> iterator = vulnerability.getElements().iterator();

        while(true) {
            while(iterator.hasNext()) {
                VulnerableElement element = iterator.next();
                String name = element.getElement();
                if (name.contains(":")) {
                    String[] parts = name.split(":");
                    name = parts[0];
                    classNames.add(name);
                } else {
                    classNames.add(name);
                }
            }

            return classNames;
        }
    }

    /**
     * Removes the whole sha1 entry for each failed vulnerability, so other vulnerabilities of the
     * same sha1 disappear from the clone too.
     */
    private static void removeVulnerabilities(AnalysisVulnerabilityElements elements, Set<AnalysisLibVulnerability> vulnerabilities) {
        Iterator<AnalysisLibVulnerability> iterator = vulnerabilities.iterator();

        while(iterator.hasNext()) {
            AnalysisLibVulnerability vulnerability = iterator.next();
            String sha1 = vulnerability.getSha1();
            elements.getSha1ToElements().remove(sha1);
        }

    }

    /**
     * Creates the set for a new entry, or adds to the existing one.
     */
    private static void addVulnerabilityToEntries(Map<String, Set<AnalysisLibVulnerability>> entryToVulnerabilities, AnalysisLibVulnerability vulnerability, Set<String> entries) {
        Iterator<String> iterator = entries.iterator();

        while(iterator.hasNext()) {
            String entry = iterator.next();
            if (!entryToVulnerabilities.containsKey(entry)) {
                entryToVulnerabilities.put(entry, Sets.newHashSet(new AnalysisLibVulnerability[]{vulnerability}));
            } else {
                entryToVulnerabilities.get(entry).add(vulnerability);
            }
        }

    }

    /**
     * Unions each key's classes into entryToClasses, so edges from several finders accumulate.
     */
    protected final void mergeEntryClasses(Map<String, Set<String>> classes) {
        Iterator<Map.Entry<String, Set<String>>> iterator = classes.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String, Set<String>> entry = iterator.next();
            String key = entry.getKey();
            Set<String> value = entry.getValue();
            if (!this.entryToClasses.containsKey(key)) {
                this.entryToClasses.put(key, new HashSet<>());
            }

            this.entryToClasses.get(key).addAll(value);
        }

    }

    /**
     * Casts the configured limit settings to IntValue; runEntriesForCve uses its value as the
     * per-entry wait in milliseconds.
     */
    private IntValue getLimits() {
        return (IntValue)this.config.getLimitSettings();
    }

    /**
     * Returns reachable libraries mapped to sets of names. Its key set becomes reachableLibraries
     * and drives collectReachableSha1s.
     */
    protected abstract Map<SourceFile, Set<String>> findSourceFiles(Collection<DependencyInfo> dependencyInfos, AnalysisVulnerabilityElements elements, String appPath, File baseDir, DotGraphStore dotGraphStore, Map<Path, String> pathToSha1);

    /**
     * The default ignores the sha1 map and path set and only parses appPathValue. resolveAppPath
     * dereferences the result, so an override must not return null.
     */
    public Path resolvePath(String appPathValue, Map<Path, String> pathToSha1, StringSet pathSet) {
        return Paths.get(appPathValue);
    }

    /**
     * Helper for subclasses that delegates to a new SourceFileCollector.
     */
    public Map<SourceFile, Set<String>> collectSourceFiles(DotGraphStore dotGraphStore, String appPath, Map<Path, String> pathToSha1) {
        return (new SourceFileCollector()).collect(appPath, dotGraphStore, pathToSha1);
    }

    /**
     * Returns the non-null, non-empty paths of every kind for the dependency, in the order the
     * map's values yield them.
     */
    @Override
    protected List<String> getSystemPaths(DependencyInfo info) {
        return DependencyPaths.getPathsByKind(info).values().stream().filter((path) -> {
            return !Strings.isNullOrEmpty(path);
        }).collect(Collectors.toList());
    }

    protected static boolean fileExists(File file) {
        return Paths.get(file.getPath()).toFile().exists();
    }

    /**
     * Passed to every progress call and to the precise analyzer as the parallelism value.
     */
    @Override
    public int getParallelism() {
        return 5;
    }

    @Override
    public boolean isDebugMode() {
        return false;
    }

    protected final String getBaseDirectory() {
        return this.config.getBaseDir();
    }

    /**
     * For each entry and each vulnerable element, a rough path is searched from the entry to the
     * element's class, with the line number stripped. Each path found becomes one trace under the
     * vulnerability's sha1, and the per-entry map is appended to result even when it stays empty.
     * The trace count is checked before each entry, so the limit can be passed: three entries with
     * four traces each reach 12 before the loop stops.
     */
    public final void recordRoughTraces(GlobalAnalysisResult result, AnalysisLibVulnerability vulnerability, List<String> entries) {
        if (entries != null) {
            int traceCount = 0;
            Iterator<String> iterator = entries.iterator();
            // stops once ten rough traces were recorded
            while (iterator.hasNext() && traceCount < 10) {
                String entry = iterator.next();
                Map traces = new HashMap();
                String sha1 = vulnerability.getSha1();
                traces.put(sha1, new HashSet());
                vulnerability.getElements().forEach((element) -> {
                    Stopwatch stopwatch = Stopwatch.createStarted();
                    List<PathStep<String>> path = this.findRoughTraces(entry, element);
                    this.recordDuration("rough trace getting for entry " + entry + " and element " + element, stopwatch.stop().elapsed());
                    int found = path == null ? 0 : path.size();
                    this.viaLogger.debug("Found " + found + " rough traces from entry " + entry + " to element " + element);
                    // Null means no path was found, and nothing is recorded for this element.
                    if (path != null) {
                        AnalysisVulnerableElement vulnerableElement = new AnalysisVulnerableElement(this.classMapper.relativize(this.stripLineNumber(element.getElement())));
                        AnalysisVulnerabilityTrace trace = this.buildTrace(vulnerability.getVulnerability(), path);
                        vulnerableElement.getVulnerableTraces().add(trace);
                        ((Collection)traces.get(sha1)).add(vulnerableElement);
                        this.metadata.incrementRoughTraces(new CVE(vulnerability.getVulnerability(), vulnerability.getSha1()));
                    }

                });
                result.append(traces);
                traceCount += ((Collection<AnalysisVulnerableElement>)traces.get(sha1)).stream().map(AnalysisVulnerableElement::getVulnerableTraces).mapToInt(Collection::size).sum();
            }
        }

        // Logged whenever precise or verbose mode is on, whether or not traces were found. When no
        // entries were passed, they print as null.
        if (this.config.isPreciseMode() || this.config.isVerboseMode()) {
            String message = "Failed to build call graph for:".concat(String.valueOf(entries));
            this.viaLogger.log(MessageCode.EUA115 + ": " + message);
        }

    }

    /**
     * Builds the parent path map through utils, advances progress one step and joins the map's
     * paths into one absolute-path string.
     */
    public final String linkDedupedChildren(Collection<DependencyInfo> dependencyInfos) {
        Map parentPaths = this.utils.buildParentPathMap(dependencyInfos);
        this.progress.advanceStep(this.getParallelism());
        return Utils.joinAbsolutePaths(parentPaths);
    }

    /**
     * A missing sha1 is logged with the artifact id before the empty value is returned.
     */
    public String sha1OrEmpty(DependencyInfo info) {
        if (info.getSha1() == null) {
            this.viaLogger.log("Dependency without sha1, " + info.getArtifactId());
            return "";
        } else {
            return info.getSha1();
        }
    }

    /**
     * Builds a new finder on every call, so each search sees the current entryToClasses and
     * entryTraceFilter.
     */
    protected List<PathStep<String>> findRoughTraces(String entry, VulnerableElement element) {
        String className = this.stripLineNumber(element.getElement());
        GraphPathFinder<String> finder = this.createTraceFinder();
        return finder.findPath(entry, className);
    }

    /**
     * Each node becomes an invocation whose two name fields both hold the node's text, with -1 as
     * the fourth argument.
     */
    private AnalysisVulnerabilityTrace buildTrace(String vulnerabilityId, List<PathStep<String>> path) {
        AnalysisVulnerabilityTrace trace = new AnalysisVulnerabilityTrace(vulnerabilityId);

        // the path is stored from target to entry, so it is added in reverse
        for(int index = path.size(); index > 0; --index) {
            PathStep<String> node = path.get(index - 1);
            String nodeName = node.toString();
            InvocationType type = this.invocationTypeOf(node);
            AnalysisCodeInvocation invocation = new AnalysisCodeInvocation(type, nodeName, nodeName, -1);
            trace.add(invocation);
        }

        return trace;
    }

    /**
     * Looks up the type by the step's first value; subclasses can override this to use other parts
     * of the step.
     */
    protected InvocationType invocationTypeOf(PathStep<String> node) {
        return this.invocationTypeOfClass(node.first);
    }

    /**
     * Unknown classes are logged and reported as EXTENSION instead of failing the trace.
     */
    protected final InvocationType invocationTypeOfClass(String className) {
        InvocationType type = this.classInvocationTypes.get(className);
        if (type != null) {
            return type;
        } else {
            this.viaLogger.warn("No invocation type found for className: " + className);
            return InvocationType.EXTENSION;
        }
    }

    /**
     * Neighbours are looked up through entryToClasses::get, so classes without recorded edges give
     * null neighbours. The edge filter is entryTraceFilter as set by the subclass.
     */
    protected GraphPathFinder<String> createTraceFinder() {
        GraphPathFinder<String> finder = new GraphPathFinder<>(this.entryToClasses::get);
        finder.edgeFilter = this.entryTraceFilter;
        return finder;
    }

    /**
     * Cuts at the last colon: com.x.Foo:bar:12 gives com.x.Foo:bar, and a name without a colon is
     * returned unchanged.
     */
    protected String stripLineNumber(String element) {
        if (element.contains(":")) {
            element = element.substring(0, element.lastIndexOf(":"));
        }

        return element;
    }

    /**
     * No-op hook run before the rough stage.
     */
    public void beforeRoughAnalysis(AnalysisVulnerabilityElements elements, Path appPath) {
    }

    protected void onResultReady(Collection<DependencyInfo> dependencyInfos, Path appPath, AnalysisVulnerabilityElements elements, GlobalAnalysisResult result) {
    }

    /**
     * With precise mode on, runs each vulnerability's entries and appends their results; when an
     * entry threw and none confirmed, rough traces are recorded instead. runEntriesForCve has
     * already removed entries that ran without confirming, so the fallback covers only entries
     * whose run threw or ran out of memory. With precise mode off, every vulnerability gets rough
     * traces.
     */
    private GlobalAnalysisResult runPreciseAnalysis(Map<AnalysisLibVulnerability, List<String>> entriesByVulnerability, float[] progressShare) {
        GlobalAnalysisResult result = new GlobalAnalysisResult();
        Iterator<AnalysisLibVulnerability> iterator = entriesByVulnerability.keySet().iterator();

        while(true) {
            while(iterator.hasNext()) {
                AnalysisLibVulnerability vulnerability = iterator.next();
                List<String> entries = entriesByVulnerability.get(vulnerability);
                if (this.isPreciseEnabled()) {
                    CVE cve = new CVE(vulnerability.getVulnerability(), vulnerability.getSha1());
                    this.metadata.startCvePrecise(cve);
                    GlobalAnalysisHolder holder = this.runEntriesForCve(progressShare, vulnerability, entriesByVulnerability, entries);
                    result.appendResults(holder.result);
                    boolean failed = holder.failed;
                    boolean found = holder.found;
                    this.metadata.endCvePrecise(cve);
                    // A confirming entry bumps the precise trace counter once for this
                    // vulnerability.
                    if (found) {
                        this.metadata.incrementPreciseTraces(cve);
                    }

                    // an entry failed and none was confirmed: fall back to rough traces
                    boolean fallBack = failed && !found;
                    if (fallBack) {
                        this.recordRoughTraces(result, vulnerability, entries);
                    }
                } else {
                    this.recordRoughTraces(result, vulnerability, entries);
                }
            }

            return result;
        }
    }

    /**
     * Overridable switch between the precise path and rough traces only; the default matches the
     * mode check in analyze.
     */
    protected boolean isPreciseEnabled() {
        return this.config.isPreciseMode() || this.config.isVerboseMode();
    }

    /**
     * listFiles counts only the direct children of the directory.
     */
    protected final void logDotDirectoryDone(File directory) {
        this.viaLogger.log("Done filling DOT directory: " + directory + " - files count: " + directory.listFiles().length);
    }

    protected final void logDotDirectoryFilling(File directory) {
        this.viaLogger.log("Filling DOT directory: " + directory);
    }

    /**
     * Returns the names treated as reachable. They filter the vulnerable elements in the rough
     * stage and are written to ImpreciseReachableEntities.json.
     */
    protected abstract Set<String> collectReachableNames(Map<SourceFile, Set<String>> sourceFiles);

    /**
     * Runs entries one after another, each submitted to a cached pool and waited for with the
     * IntValue timeout before the next starts. The first entry reporting true stops the loop. An
     * entry returning false is removed from the caller's list at the end. One that throws, times
     * out or fails the total timeout check sets failed and has its rough scopes copied into
     * failedEntryScopes. An OutOfMemoryError is only logged, and a GC is requested. Null or empty
     * entries return both found and failed false.
     */
    private GlobalAnalysisHolder runEntriesForCve(float[] progressShare, AnalysisLibVulnerability vulnerability, Map<AnalysisLibVulnerability, List<String>> entriesByVulnerability, List<String> entries) {
        int vulnerabilityCount = entriesByVulnerability.keySet().size();
        HashSet<String> unconfirmedEntries = new HashSet<>();
        boolean found = false;
        boolean failed = false;
        GlobalAnalysisResult result = new GlobalAnalysisResult();
        if (entries != null && entries.size() > 0) {
            Long startTime = Instant.now().toEpochMilli();
            ExecutorService executor = Executors.newCachedThreadPool();
            Iterator<String> iterator = entries.iterator();

            while(iterator.hasNext()) {
                String entry = iterator.next();
                this.viaLogger.log("-------------:work on entry :" + entry + " ," + vulnerability.getVulnerability());
                Future<Boolean> future = null;

                try {
                    this.getLimits();
                    // Checked before submitting, against this vulnerability's start time; if it
                    // throws, the entry is handled like a failed one.
                    this.resultMapper.checkEntryTimeout(entry, vulnerability, startTime, 480000);
                    // Each task adds 1 / entries.size() to the shared progress share before
                    // analysing; for example, 4 entries add 0.25 each. Results from every task are
                    // appended to the same result object.
                    future = executor.submit(() -> {
                        float share = 1.0F / (float)entries.size();
                        progressShare[0] += share;
                        ValuePair<GlobalAnalysisResult, Boolean> entryResult = this.analyzeEntry(vulnerability, vulnerabilityCount, progressShare[0], entry);
                        result.appendResults(entryResult.first);
                        return entryResult.second;
                    });
                    // Waits in this thread, so at most one entry runs at a time. A timeout raises
                    // TimeoutException, and the task is cancelled below.
                    found = future.get(this.getLimits().value, TimeUnit.MILLISECONDS);
                    if (found) {
                        break;
                    }

                    unconfirmedEntries.add(entry);
                } catch (Exception e) {
                    if (e instanceof TimeoutException && future != null) {
                        future.cancel(true);
                    }

                    this.logCallGraphFailure(vulnerability, entry, e);
                    failed = true;
                    // Scopes recorded during the rough stage for this entry are kept for the
                    // precise analyzer.
                    Set<Set<String>> scopes = this.vulnerabilityEntries.get(vulnerability).get(entry);
                    this.failedEntryScopes.putIfAbsent(entry, new HashSet<>());
                    this.failedEntryScopes.get(entry).addAll(scopes);
                } catch (OutOfMemoryError e) {
                    this.logCallGraphFailure(vulnerability, entry, e);
                    System.gc();
                }
            }

            // The pool is shut down once all entries for this vulnerability are done, including
            // after a break.
            this.shutdownPool(executor, vulnerability.getVulnerability());
        }

        if (entries != null) {
            // Mutates the caller's list, so the later rough fallback skips entries that ran
            // without confirming.
            entries.removeAll(unconfirmedEntries);
        }
        return new GlobalAnalysisHolder(found, failed, result);
    }

    /**
     * shutdownNow interrupts running tasks; the pool then gets one second to stop before an error
     * is logged.
     */
    protected void shutdownPool(ExecutorService executor, String vulnerabilityId) {
        executor.shutdownNow();

        try {
            executor.awaitTermination(1000L, TimeUnit.MILLISECONDS);
            if (!executor.isTerminated()) {
                this.viaLogger.error("Can't terminate thread pool: " + vulnerabilityId);
            }
        } catch (InterruptedException e) {
            this.viaLogger.error("Can't terminate thread pool: " + vulnerabilityId, e);
        }

    }

    /**
     * Logs the entry, the exception class and message, and the vulnerability id under EUA110.
     */
    private void logCallGraphFailure(AnalysisLibVulnerability vulnerability, String entry, Throwable error) {
        String[] details = new String[]{"Can not build call graph for: " + entry + " Exception:" + error.getClass().getName() + ":" + error.getMessage(), "CVE: " + vulnerability.getVulnerability()};
        this.viaLogger.log(MessageCode.EUA110 + ": " + String.join(System.lineSeparator(), details));
    }

    /**
     * Adds the duration to totalDuration and writes one line to the performance log file.
     */
    protected final void recordDuration(String description, Duration duration) {
        this.totalDuration = this.totalDuration.plus(duration);
        this.viaLogger.log(this.getClass().getSimpleName() + ": " + description + " took " + duration.toMillis() + "ms", "performance_debug_info.txt");
    }

    /**
     * Returns the entry's partial result and whether the entry confirmed the vulnerability; true
     * stops the remaining entries of that vulnerability.
     */
    protected abstract ValuePair<GlobalAnalysisResult, Boolean> analyzeEntry(AnalysisLibVulnerability vulnerability, int vulnerabilityCount, float progressShare, String entry);

    /**
     * preciseAnalyzer has no default in this class and must be assigned before this is called, after
     * analyze has set the app path and class mapper.
     */
    protected final void initPreciseAnalyzer() {
        // vulnerabilityEntries and failedEntryScopes are passed as the same map objects this class
        // fills during the rough and precise stages.
        this.preciseAnalyzer.init(this.progress, this.resolvedAppPath, this.vulnerabilityEntries, this.parser, this.analysisTarget, this.getParallelism(), this.workingDirectory, this.failedEntryScopes, this.classMapper, this.metadata);
    }

    /**
     * Indexes dependencies by sha1 and by additional sha1, keeping the first on duplicates. When
     * both indexes hold a key, the primary sha1's dependency wins because it comes first in the
     * concatenation; for example, D1 with sha1 a and D2 with additional sha1 a give a to D1. Each
     * distinct vulnerability across all sha1s is then mapped, and those without a match are logged
     * and left out.
     */
    protected final Map<AnalysisLibVulnerability, DependencyInfo> mapVulnerabilitiesToDependencies(AnalysisVulnerabilityElements elements, Collection<DependencyInfo> dependencyInfos) {
        HashMap<AnalysisLibVulnerability, DependencyInfo> dependencyByVulnerability = new HashMap<>();
        Map<String, DependencyInfo> bySha1 = dependencyInfos.stream().filter((info) -> {
            return info.getSha1() != null;
        }).collect(Collectors.toMap(DependencyInfo::getSha1, Function.identity(), (first, second) -> {
            return first;
        }));
        Map<String, DependencyInfo> byAdditionalSha1 = dependencyInfos.stream().filter((info) -> {
            return info.getAdditionalSha1() != null;
        }).collect(Collectors.toMap(DependencyInfo::getAdditionalSha1, Function.identity(), (first, second) -> {
            return first;
        }));
        Map<String, DependencyInfo> allSha1s = Stream.concat(bySha1.entrySet().stream(), byAdditionalSha1.entrySet().stream()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (first, second) -> {
            return first;
        }));
        elements.getSha1ToElements().values().stream().flatMap(Collection::stream).collect(Collectors.toSet()).forEach((vulnerability) -> {
            String sha1 = vulnerability.getSha1();
            DependencyInfo info = allSha1s.get(sha1);
            if (info != null) {
                dependencyByVulnerability.putIfAbsent(vulnerability, info);
            } else {
                this.viaLogger.error("No matching dependency for vulnerability with sha1: " + sha1);
            }

        });
        return dependencyByVulnerability;
    }
}
