/*
 * Treats C sources as graph nodes: object files are found for each source, their exported and
 * imported symbols are read, and a file-level graph is written as a dot file. The call order
 * matters. beforeRoughAnalysis must create fileMapping before buildRoughTraces runs writeDotFile,
 * because readSymbols looks up object files through it. createTraceFinder reads symbolTable, so it
 * needs writeDotFile to have run first. The two symbol maps are handed by reference to the precise
 * analyzer in the constructor, and buildSymbolTable fills them later, so the precise analyzer sees
 * their contents only after the rough traces are built.
 */
package unnamed;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.InvocationType;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * The type C dot graph analyzer.
 */
public class CDotGraphAnalyzer extends AbstractGraphAnalyzer {

    /**
     * Null until beforeRoughAnalysis runs; readSymbols dereferences it.
     */
    private AccessoryFileLocator fileMapping;
    /**
     * Null until writeDotFile runs; the method reference built in createTraceFinder is bound to
     * whatever instance this holds at that moment.
     */
    private DotGraphBuilder symbolTable;
    /**
     * Maps each exported symbol to the .c file that exports it; if two files export the same
     * symbol, the file processed last wins.
     */
    private final Map<String, String> symbolToFile;
    /**
     * Maps each .c file to the symbols it imports; together with symbolToFile this gives the
     * file-to-file edges.
     */
    private final Map<String, Set<String>> fileToSymbols;

    /**
     * Instantiates a new C dot graph analyzer.
     *
     * @param analysisOptions the analysis options
     */
    public CDotGraphAnalyzer(EffectiveUsageOptions analysisOptions) {
        super(analysisOptions);

        symbolToFile = new HashMap<>();
        fileToSymbols = new HashMap<>();
        // The same map instances are shared, so entries added later by buildSymbolTable are
        // visible to the precise analyzer without passing them again.
        preciseAnalyzer = new CSymbolCallGraphAnalyzer(symbolToFile, fileToSymbols);

        // not used by the c dot graph analyzer, set only to prevent a NullPointerException.
        appPath = Paths.get("this is actually not used and here only to prevent NPE");
    }

    /**
     * Gets file mapping.
     *
     * @return the file mapping
     */
    protected final AccessoryFileLocator getFileMapping() {
        return fileMapping;
    }

    @Override
    public final List<String> getSystemPaths(DependencyInfo dependencyInfo) {
        return Collections.singletonList(dependencyInfo.getSystemPath());
    }

    @Override
    public final String getElementSeparator() {
        //for c&c++, use file followed by colon (":") number.
        return ":";
    }

    @Override
    public final Map<SourceFile, Set<String>> findSourceFiles(Collection<DependencyInfo> dependencyInfos, AnalysisVulnerabilityElements elements, String appPath, File baseDir, DotGraphStore dotGraphStore, Map<Path, String> pathToSha1) {
        // Keys are the dependency system paths. The merge function unions filename sets when two
        // dependencies share a system path, so duplicates do not make toMap throw
        // IllegalStateException. Example: two dependencies at /src/a.c named a.c and b.c give one
        // key mapped to {a.c, b.c}.
        return dependencyInfos.stream().collect(Collectors.toMap(
                p -> new SourceFile(Paths.get(p.getSystemPath())),
                p -> Sets.newHashSet(p.getFilename()),
                Sets::union));
    }

    @Override
    public final Set<String> collectReachableNames(Map<SourceFile, Set<String>> sourceToObjectPaths) {
        // Only the keys are used: each source path becomes its string form, and the filename sets
        // are ignored.
        return sourceToObjectPaths.keySet().stream().map(SourceFile::getPath)
                .map(Path::toString).collect(Collectors.toSet());
    }

    @Override
    public final void beforeRoughAnalysis(AnalysisVulnerabilityElements vulnerabilities, Path tempFolder) {
        File objFileDir = config.getObjectRootFolder();
        // requireExists throws a RuntimeException with the path appended when the folder is null
        // or does not exist, which stops analysis before any mapping is built.
        requireExists(objFileDir, "invalid objRootFolder");

        File sourceRoot = config.getSourcesRoot();
        requireExists(sourceRoot, "invalid sources root (-d parameter)");

        // Must run before buildRoughTraces, since readSymbols uses fileMapping.
        fileMapping = new AccessoryFileLocator(objFileDir, sourceRoot);
    }

    @Override
    protected final boolean isAppPathCheckEnabled() {
        return false;
    }

    private static void requireExists(File path, String msg) {
        if (path == null || !path.exists()) {
            throw new RuntimeException(msg + " - " + path);
        }
    }

    @Override
    public final GraphPathFinder<String> createTraceFinder() {
        // Edges run from a file to its dependents, and a goal is reached when a node string equals
        // the target. The path builder turns a node list into steps: each consecutive pair becomes
        // a SymbolEdge labelled with the entry that the next file records for the current one, or
        // "" if the next file has no entry. The last node becomes a plain PathStep. Example: [a.c,
        // b.c, c.c] gives edges a.c→b.c and b.c→c.c, then a step for c.c. An empty list gives an
        // empty path.
        GraphPathFinder<String> finder = new GraphPathFinder<>(
                symbolTable.fileDependents::get);
        finder.goalTest = String::equals;
        finder.pathBuilder = list -> {
            List<PathStep<String>> paths = new LinkedList<>();
            if (list.size() > 0) {
                Iterator<String> nodesIter = list.iterator();
                String vertex = nodesIter.next();
                while (nodesIter.hasNext()) {
                    String nextVertex = nodesIter.next();
                    ValueHolder entry = symbolTable.fileEntries.get(nextVertex);
                    paths.add(new SymbolEdge(
                            vertex,
                            entry != null ? (String) entry.entries.get(vertex) : ""));
                    vertex = nextVertex;
                }
                paths.add(new PathStep<>(vertex));
            }
            return paths;
        };
        return finder;
    }

    @Override
    public final Map<AnalysisLibVulnerability, List<String>> buildRoughTraces(
            AnalysisVulnerabilityElements filesToAnalyze,
            Path tempFolder,
            AnalysisVulnerabilityElements vulnerabilities,
            Set<String> directDependencies,
            AnalysisVulnerabilityElements subsetVulnerabilityElementsSnapshot) {

        // Registers the temp folder string as an application-level invocation before traces are
        // built.
        classInvocationTypes.put(tempFolder.toString(), InvocationType.APPLICATION);

        // rename the file elements to the exact system path of each vulnerability
        subsetVulnerabilityElementsSnapshot.getSha1ToElements()
                .values()
                .stream()
                .flatMap(Collection::stream)
                .forEach(vulData -> vulData.renameFileElementsWithExactPath(vulData.getVulnerabilitySystemPath()));

        // map every vulnerability that has elements to the main package name
        Map<AnalysisLibVulnerability, List<String>> packageNamesMap = new HashMap<>();
        // Only vulnerabilities with at least one element are kept. Each one is copied, the copy is
        // mapped to a single-item list holding the temp folder path, and ensureEntry registers
        // that same pair.
        subsetVulnerabilityElementsSnapshot.getSha1ToElements()
                .values()
                .stream()
                .flatMap(Collection::stream)
                .filter(vulnerability -> {
                    if (vulnerability.getElements()
                            .isEmpty()) {
                        return false;
                    }
                    return true;
                })
                .forEach(vul -> {
                    AnalysisLibVulnerability copy = vul.copy();
                    packageNamesMap.put(copy, Lists.newArrayList(tempFolder.toString()));
                    ensureEntry(tempFolder.toString(), copy);
                });

        // build symbol table graph
        Stopwatch s = Stopwatch.createStarted();
        // The graph covers the direct dependencies plus the temp folder path, and it fills the
        // shared symbol maps.
        writeDotFile(directDependencies, tempFolder.toString());
        recordDuration("Graph generation and dot exporting", s.stop().elapsed());
        return packageNamesMap;
    }

    /**
     * Write dot file.
     *
     * @param sourceSet  the source set
     * @param mainSource the main source
     */
    protected void writeDotFile(Set<String> sourceSet, String mainSource) {

        // The set is copied so that adding mainSource does not change the caller's set.
        Set<String> files = new HashSet<>(sourceSet);
        files.add(mainSource);
        symbolTable = buildSymbolTable(files);
        Path symbolTableDotFile = getDotFilePath();
        // Files.newBufferedWriter creates or truncates the file by default, so each run replaces
        // the previous dot output; try-with-resources closes the writer even on failure.
        try (BufferedWriter w = Files.newBufferedWriter(symbolTableDotFile)) {
            w.write(symbolTable.toDigraph());
        } catch (IOException e) {
            viaLogger.error("Failed to write c dot to file: " + symbolTableDotFile + ". Scan cannot continue.");
            // Aborts the scan, since later steps read the dot output.
            throw new RuntimeException();
        }
    }

    /**
     * Gets dot file path.
     *
     * @return the dot file path
     */
    protected final Path getDotFilePath() {
        return Paths.get(config.getOutputDirectory(), "c_files.dot");
    }

    /**
     * Maps accumulate across calls because they are never cleared. A file's imported set replaces
     * any earlier set for that file.
     */
    private DotGraphBuilder buildSymbolTable(Set<String> filesFound) {
        for (String file : filesFound) {
            SymbolSets ss = readSymbols(file);
            for (String externalSymbol : ss.exportedSymbols) {
                symbolToFile.put(externalSymbol, file);
            }
            fileToSymbols.put(file, ss.importedSymbols);
        }
        return new DotGraphBuilder(symbolToFile, fileToSymbols);
    }

    private SymbolSets readSymbols(String fileName) {
        // Every path in the set passes through here, so any name not ending in .c throws instead
        // of being skipped.
        if (!fileName.endsWith(".c")) {
            throw new RuntimeException("cannot read external symbols if file has no c extension: " + fileName);
        }
        try {
            // The OBJECT kind tries the .o extension and then .obj, first under the source's
            // relative path and then by bare file name in the object root.
            File symbolFile = fileMapping.findAccessoryFile(fileName, FileKind.OBJECT);
            ObjectFileReader reader = new ObjectFileReader(symbolFile, viaLogger::log);
            return reader.readSymbols();
        } catch (FileMappingException e) {
            logError("Failed to get object file for " + fileName, e);
        } catch (Exception e) {
            // readSymbols passes IOException through undeclared
            if (!(e instanceof IOException)) {
                // Only IOException is absorbed; any other exception propagates to the caller.
                throw e;
            }
            viaLogger.error("Failed reading symbols from " + fileName, e);
        }
        // A missing object file or an unreadable one yields empty symbol sets, so that file adds
        // no edges instead of failing the scan.
        return new SymbolSets(Sets.newHashSet(), Sets.newHashSet());
    }

    /**
     * Log error.
     *
     * @param msg    the msg
     * @param e      the exception to report
     */
    protected final void logError(String msg, Exception e) {
        viaLogger.error(MessageCode.EUA011, "", msg + "\nException: " + e.toString());
    }

    @Override
    protected final ValuePair<GlobalAnalysisResult, Boolean> analyzeEntry(
            AnalysisLibVulnerability vulnerability, int vulnerabilityCount,
            float progressShare, String entry) {
        // The precise analyzer is initialised before each entry, then it does the actual
        // per-vulnerability analysis.
        initPreciseAnalyzer();
        return preciseAnalyzer.analyze(vulnerability, vulnerabilityCount,
                progressShare, entry);
    }

    @Override
    protected final String getAppFileType() {
        return ".c";
    }

    @Override
    public final boolean isSupportedFileType(File file) {
        // Empty files are rejected even when they have a .c name.
        return isNonEmptyFile(file) && file.getName().endsWith(".c");
    }
}
