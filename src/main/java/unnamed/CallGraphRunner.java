/*
 * Builds a call graph for one JavaScript main file plus its source and module files, with a cap on
 * how long the build may take. buildCallGraphWithTimeout copies the file set and runs
 * buildCallGraphSafely on a thread pool, then waits for it. buildCallGraphSafely clears shared
 * static maps, calls runCallGraph and collects the worker thread's transpile errors. runCallGraph
 * finds the library directory, prepares the cache directory, generates the graph and can save it.
 * If generation fails, or the build times out or runs out of memory, the main file and its
 * companion files are recorded in the caller's bigFiles map, which lasts across calls.
 */
package unnamed;

import com.google.common.collect.Sets;
import com.google.gson.Gson;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

public final class CallGraphRunner {

    private final EffectiveUsageOptions options;
    private final JsVulnerabilityAnalyzer errorHandler;

    private final ViaLogger logger;
    /**
     * Reset to false at the start of each build and set to true only when the worker thread
     * recorded non-empty transpile errors.
     */
    boolean partialResults;

    /**
     * c'tor
     *
     * @param options      - analysis options
     * @param errorHandler - handles vulnerability errors
     */
    public CallGraphRunner(EffectiveUsageOptions options, JsVulnerabilityAnalyzer errorHandler) {
        new CallGraphLoader();
        this.options = options;
        this.errorHandler = errorHandler;
        this.logger = ViaLogger.getInstance();
    }

    @SneakyThrows
    private CallGraph buildCallGraphSafely(String modulePath, File main, boolean saveCallGraph, Set<File> files,
                                           AnalysisLibVulnerability vulnerability, Map<File,Set<File>> bigFiles) {
        try {
            // Both static maps are emptied before each build so errors and results from earlier
            // builds do not carry over; transpileErrors is cleared for every thread name, not only
            // the current one.
            JavaScriptAstLoader.transpileErrors.clear();
            AnalysisResult.resultsByKey.keySet().clear();
            CallGraph cg = null;
            partialResults = false;
            try {
                cg = runCallGraph(modulePath, main, files, saveCallGraph, vulnerability, bigFiles);
            }catch (Exception e){
                throw e;
            }
            // Transpile errors are keyed by thread name, and the build runs on a pool thread, so
            // this looks up that worker's entry.
            String threadName = Thread.currentThread().getName();
            if(JavaScriptAstLoader.transpileErrors.containsKey(threadName)) {
                if (!JavaScriptAstLoader.transpileErrors.get(threadName).isEmpty()) {
                    // File sets from all entries are merged into one set without duplicates; for
                    // example {a.js} and {a.js, b.js} become {a.js, b.js}.
                    Set<String> specialFiles = new HashSet<>();
                    JavaScriptAstLoader.transpileErrors.get(threadName).values().forEach(s -> {
                        specialFiles.addAll(s);
                    });
                    // All transpile errors of this build are gathered under the canonical path of
                    // the main file, and the result is flagged as partial.
                    JavaScriptAstLoader.transpileErrors.get(threadName).put(main.getCanonicalPath(), specialFiles);
                    partialResults = true;
                }
            }
            return cg;
        } catch (Exception e) {
            // Any failure is logged under EUA110 with the main file and the vulnerability
            // serialized by Gson, then rethrown; @SneakyThrows lets checked exceptions pass
            // without being declared.
            String mainJson = new Gson().toJson(main);
            String cve = new Gson().toJson(vulnerability.getVulnerability());
            String[] details = {"       can not build call graph for:" + mainJson, "CVE:" + cve + " Exception:" + e.getClass().getName() + ":" + e.getMessage() + ", cause" + e.getCause()};
            logger.log(MessageCode.EUA110 + ": " + String.join(System.lineSeparator(), details));
            throw e;
        }
    }

    /**
     * @param modulePath
     * @param report
     * @param vulnerability
     * @param vulnMinDepth
     * @param sourcefilesAndModules
     * @param jsFile
     * @param bigFiles
     * @return
     */
    @SneakyThrows
    final CallGraph buildCallGraphWithTimeout(String modulePath, GlobalAnalysisResult report,
                                                  AnalysisLibVulnerability vulnerability, int vulnMinDepth, Set<File> sourcefilesAndModules, File jsFile, Map<File,Set<File>> bigFiles) {


        partialResults = false;
        CallGraph cg = null;
        // The set is copied so that adding jsFile does not change the caller's set.
        Set<File> files = Sets.newHashSet(sourcefilesAndModules);
        files.add(jsFile);
        File main = jsFile;
        ExecutorService executor = Executors.newCachedThreadPool();
        try {
            boolean saveCallGraph = options.saveCallGraph;
            // The build runs on a pool thread so the wait can be capped at
            // options.getCallGraphTimeout() milliseconds; the pool is shut down after the wait, and
            // a worker still running on timeout is interrupted.
            cg = executor.submit(() ->
                    buildCallGraphSafely(modulePath, main, saveCallGraph, files, vulnerability, bigFiles)).get(options.getCallGraphTimeout(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException | ExecutionException | InterruptedException errorTimeout) {
            String vulnerabilityJson = new Gson().toJson(vulnerability);
            logger.log(MessageCode.EUA110 + ":        can not build call graph for:" + vulnerabilityJson + " main:" + main + " Exception:" + errorTimeout.getClass().getName() + ", e:" + errorTimeout.getMessage() + ", cause" + errorTimeout.getCause());
            // Rough traces are marked for every timeout, execution or interrupt failure, before
            // deciding whether to rethrow.
            VulnerabilityAnalyzer.markRoughTraces(report, vulnerability, this.errorHandler);

            // Only timeout or out-of-memory failures are rethrown. In that case the main file is
            // first mapped to its companion files in bigFiles, and putIfAbsent keeps any existing
            // set so repeated failures add to it. Other failures fall through and return null.
            if (JsVulnerabilityAnalyzer.isTimeoutOrOutOfMemory(errorTimeout)) {
                bigFiles.putIfAbsent(main, new HashSet<>());
                bigFiles.get(main).addAll(sourcefilesAndModules);
                throw errorTimeout;
            }
        } finally {
            executor.shutdownNow();
        }
        return cg;
    }

    private CallGraph runCallGraph(String modulePath, File main, Set<File> files, boolean saveCallGraph,
                                   AnalysisLibVulnerability vulnerability, Map<File,Set<File>> bigFiles){
        File library = new File(modulePath);
        logger.log("      CG main file: " + main);
        logger.safeLogInfo("      CG sourcefilesAndModules: ", files);

        // modulePath may name a file, in which case its parent directory becomes the library root;
        // for example lib/index.js gives lib.
        if(library.isFile()){
            library = library.getParentFile();
        }

        CallGraph cg = null;
        try {
            CallGraphFactory.prepareDirectory(new File(options.cacheDirectory));

            // The generator gets the main file as its only entry file, with the full file set as
            // its inputs.
            CallGraphGenerator gen = CallGraphFactory.createGenerator(library, Collections.singleton(main),  files);
            logger.log("try to build CG");
            cg = gen.generate(gen.getEntryMethods(), null, true);
            if (saveCallGraph) {
                ScopeUtils.saveCallGraph(vulnerability, main.getName(), cg, options);
            }
        } catch (RuntimeException | CallGraphException ex) {
            JsVulnerabilityAnalyzer.logCallGraphError(ex.getMessage());
            bigFiles.putIfAbsent(main, new HashSet<>());
            bigFiles.get(main).addAll(files);
        }


        return cg;
    }


}
