/*
 * Runs an effective-usage vulnerability analysis over the dependency trees an agent reports, with
 * subclasses supplying the file-type checks and the actual `analyze` step. `prioritize` validates
 * the application path, deep-copies and flattens the dependencies by sha1, asks the server for
 * vulnerable elements, drops filtered and cross-language entries, and passes an `AnalysisRequest`
 * to `analyze`. It then translates the accumulated `GlobalAnalysisResult` and stores the outcome
 * on the flattened copies, copying it back onto the caller's objects in a `finally` block. Fields
 * carry state between these steps: `filteredSha1s` links dependency filtering to element removal,
 * and `analysisResult` and `crossLanguageSha1s` feed result assembly. Failures inside the main
 * block are logged as coded messages rather than propagated, and the returned `EuaResult` is built
 * from those messages.
 */
package unnamed;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.server.AnalysisFrameworkDependencies;
import lorlerix.analysis.server.FSAgentServer.OrganizationEUANotEnabledException;
import lorlerix.analysis.server.ServerSender;
import lorlerix.analysis.utils.AnalysisMetadata;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.Utils;
import lorlerix.analysis.utils.ViaLogger;
import lorlerix.analysis.vulnerabilities.BadElement;
import lorlerix.analysis.vulnerabilities.EuaResult;
import lorlerix.analysis.vulnerabilities.VulnerabilitiesAnalysis;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.CVE;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.ApiTranslator;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * Holds per-run state in instance fields; `filteredSha1s`, `crossLanguageSha1s` and `badElements`
 * are only ever added to in this class, so a second run on the same instance starts with the first
 * run's entries.
 */
public abstract class EffectiveUsageAnalysis implements VulnerabilitiesAnalysis {

    private static final String lineSeparator = System.getProperty("line.separator");
    /**
     * The logger is named after the `VulnerabilitiesAnalysis` interface, so summary lines from
     * every subclass appear under that one name.
     */
    private static final Logger log = LoggerFactory.getLogger(VulnerabilitiesAnalysis.class);

    /**
     * Collects per-sha1, per-CVE statuses: first from `resultMapper.processVulnerabilities`, then
     * merged with `analyze`'s output through `appendResults`; later read by
     * `recordVulnerabilityStatuses` and `hasInvokedVulnerableCode`.
     */
    private final GlobalAnalysisResult analysisResult = new GlobalAnalysisResult();
    /**
     * Gets the sha1 and additional sha1 of every dependency rejected by `addIfKept`, which can
     * include null; `removeFilteredElements` later deletes server elements under these keys.
     */
    private final Set<String> filteredSha1s = new HashSet<>();
    /**
     * Filled with lower-cased sha1s whose status map contains CROSS_LANGUAGE;
     * `applyVulnerabilityResults` checks it with each dependency's sha1 as returned by `getSha1`.
     */
    private final Collection<String> crossLanguageSha1s = new LinkedList<>();
    /**
     * Dependencies whose scope equals "test" are logged and excluded in `isIncludedInAnalysis`;
     * the list is immutable.
     */
    private final Collection<String> ignoredScopes = Collections.singletonList("test");

    /**
     * Filled through `addBadElement` and `addBadElementWithError`, and written to
     * bad_elements.json at the end of `prioritize` when not empty.
     */
    private List<BadElement> badElements = new LinkedList<>();

    /**
     * Changed during `prioritize`: parameters, debug, jdepsExec and appPath are written into it
     * before analysis starts.
     */
    protected EffectiveUsageOptions config;

    protected ViaLogger viaLogger = ViaLogger.getInstance();
    protected AnalysisMetadata metadata = new AnalysisMetadata();
    /**
     * Shares the same `metadata` instance that this class starts, stops and writes out.
     */
    protected VulnerabilityAnalyzer resultMapper = new VulnerabilityAnalyzer(metadata);
    protected Utils utils;
    protected ProgressListener progress;

    /**
     * The caller's collection; the `finally` block of `prioritize` copies results back into these
     * objects.
     */
    protected Collection<DependencyInfo> dependencies;
    /**
     * A Gson deep copy of `dependencies` whose deduped nodes share children lists through
     * `shareDedupedChildren`.
     */
    protected Collection<DependencyInfo> dependencyInfos;

    /**
     * Set from the "analyzeFrameworks" parameter; `frameworksFile` is set only when this is true
     * and "analyzeFrameworksReference" is also given.
     */
    private boolean analyzeFrameworks;
    private File frameworksFile;

    public EffectiveUsageAnalysis(EffectiveUsageOptions config) {
        this.config = config;
    }

    /**
     * Returns the live instance that the run keeps filling, not a snapshot.
     */
    public final GlobalAnalysisResult getAnalysisResult() {
        return analysisResult;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    /**
     * Autoboxed from the primitive field, so it is false, never null, before `prioritize` sets it.
     */
    protected final Boolean getAnalyzeFrameworks() {
        return analyzeFrameworks;
    }

    /**
     * Runs `prioritize` for its side effects, discards the `EuaResult`, and returns the formatted
     * non-internal messages instead.
     */
    @Override
    @Deprecated
    public Collection<String> runAnalysis(ServerSender<AnalysisVulnerabilityElements> serverSender, Collection<DependencyInfo> dependencyInfos, Map<String, String> parameters) {
        prioritize(serverSender, dependencyInfos, parameters);
        return getIssueMessages();
    }

    /**
     * The order of steps matters: the temp directory and config come before validation;
     * deduplication comes before the server query; filtering comes before
     * `removeFilteredElements`; and cross-language removal comes before `analyze`. Any Throwable
     * thrown between setup and `endScan` is logged as EUA170 instead of escaping.
     */
    @Override
    public EuaResult prioritize(ServerSender<AnalysisVulnerabilityElements> serverSender, Collection<DependencyInfo> dependencyInfos, Map<String, String> parameters) {
        log.info("--------------------Effective Usage Analysis----------------------" + lineSeparator);

        viaLogger.logToFile(dependencyInfos, "fsa.json");
        viaLogger.logToFile(System.getenv(), "system_info.json");
        viaLogger.logToFile(System.getProperties(), "system_properties.json");

        // Records heap limits and processor count as strings for the runtime_info.json dump.
        Map<String, String> runtimeInfo = new HashMap<>();
        Runtime runtime = Runtime.getRuntime();
        runtimeInfo.put("max_memory", String.valueOf(runtime.maxMemory()));
        runtimeInfo.put("free_memory", String.valueOf(runtime.freeMemory()));
        runtimeInfo.put("total_memory", String.valueOf(runtime.totalMemory()));
        runtimeInfo.put("available_processers", String.valueOf(runtime.availableProcessors()));
        viaLogger.logToFile(runtimeInfo, "runtime_info.json");

        // Declared outside the `try` so that `finally` copies results back only once deduplication
        // has produced a list; null means the run failed before that point.
        Collection<DependencyInfo> deduped = null;

        try {
            viaLogger.logToFile(parameters, "ua_params.json");

            String appPath;
            this.utils = new Utils();

            // Prepares the temp directory under `workingDir` before anything else in the run
            // writes there.
            ScopeUtils.initTempDirectory(this.config.workingDir);
            // Loads the whitelist only when `AnalysisLibVulnerability` reports that it needs
            // initializing, so later runs in the same JVM can reuse it.
            if (AnalysisLibVulnerability.shouldInitializeWhitelist()) {
                AnalysisLibVulnerability.setWhitelist(WhitelistLoader.load());
            }

            this.config.parameters = parameters;
            // `parseBoolean` gives false for a missing key or any value other than "true",
            // ignoring case, so debug is off by default.
            this.config.debug = Boolean.parseBoolean(parameters.get("viaDebug"));
            ViaLogger.getInstance().setShouldWriteToFile(this.config.debug);
            // `progress` is created only here; every later `advanceStep` call depends on
            // `prioritize` having reached this line.
            this.progress = new ConsoleProgressBar(this.config.debug);

            this.analyzeFrameworks = Boolean.parseBoolean(parameters.get("analyzeFrameworks"));
            if (this.analyzeFrameworks && parameters.get("analyzeFrameworksReference") != null) {
                this.frameworksFile = new File(parameters.get("analyzeFrameworksReference"));
            }

            // Keeps whatever jdepsExec the options already hold unless the parameter is present.
            if (parameters.containsKey("JDEPS_EXEC")) {
                this.config.jdepsExec = parameters.get("JDEPS_EXEC");
            }

            String appPathParamValue = parameters.get("appPath");
            appPath = ScopeUtils.resolvePath(appPathParamValue);
            File appFile = new File(appPath);

            // The user-facing hint names the subclass's expected file type.
            String appFileType = getAppFileType();
            String appFileMessage = String.format("Check that the -appPath parameter specifies a path to a valid %s file.", appFileType);
            // A missing file and a file of the wrong type give different reasons. The thrown
            // `AnalysisException` is caught by the `catch` below, so the run ends with EUA170 and
            // a summary rather than an exception.
            if (!appFile.exists() || !this.isValidAppFile(appFile)) {
                String appFileReason = appFile.exists() ? "invalid file type" : "file does not exist";
                viaLogger.error(MessageCode.EUA190, appFileMessage, appFileReason);
                throw new AnalysisException("invalid target file:" + appPath);
            }

            // Stored in both places: metadata for the report and config for the later
            // `filterDependencies` call.
            this.metadata.setAppPath(appPath);
            this.config.appPath = appPath;

            progress.reset();

            // Three views are kept: the caller's originals, a deep copy whose deduped nodes share
            // children, and the flat deduped list that is sent to the server.
            this.dependencies = dependencyInfos;
            this.dependencyInfos = deepCopy(this.dependencies);
            shareDedupedChildren(this.dependencyInfos);

            Collection<DependencyInfo> toAnalyze;
            // `deduplicate` gets its own deep copy because it nulls and clears children lists. For
            // example, trees A→B and C→B, where both B nodes have the same sha1, become the flat
            // list [A, C, B], each with no children.
            deduped = deduplicate(deepCopy(this.dependencies));

            // Deduping an empty input gives an empty list; the exception is caught below, and
            // because `deduped` is non-null, `finally` still runs the copy-back.
            if (deduped.isEmpty()) {
                throw new NoDependenciesException("No dependencies to analyze.");
            }

            // Total scan seconds, reported in the summary, are measured from here to `endScan`.
            metadata.startScan();

            // Two steps of `getProgressStep` each, which is 14 percent with the default of 7,
            // before the server query.
            progress.advanceStep(getProgressStep());
            progress.advanceStep(getProgressStep());

            // A server failure surfaces as `AnalysisException` from `fetchVulnerabilityElements`
            // and ends the run through the `catch` below.
            AnalysisVulnerabilityElements serverElements = fetchVulnerabilityElements(serverSender, deduped);
            if (serverElements != null) {
                viaLogger.logToFile(serverElements, "app.json");
            }

            AnalysisRequest analysisRequest;
            // Null or empty elements produce the `EMPTY` request, for which `analyzeSilently`
            // returns a fresh result without calling `analyze`.
            if (serverElements == null || serverElements.isEmpty()) {
                viaLogger.log("No vulnerable elements. Ending analysis.");
                analysisRequest = AnalysisRequest.EMPTY;
            } else {
                // before we step into main portion of analysis let's validate given set of dependencies
                String effectiveAppPath = config.appPath;
                viaLogger.log("Start dependencyInfos validation");
                // Throws `InvalidAnalysisInputException` if a dependency lacks analysis inputs and
                // is not a .c file. It also fills `filteredSha1s`, which `removeFilteredElements`
                // needs below.
                toAnalyze = filterDependencies(serverElements, deduped, effectiveAppPath);
                viaLogger.log("End dependencyInfos validation");

                // find the framework classes
                AnalysisFrameworkDependencies frameworkDependencies = new AnalysisFrameworkDependencies();
                // The frameworks reference file is read only if it was configured and exists on
                // disk.
                if (frameworksFile != null && frameworksFile.exists()) {
                    frameworkDependencies.readFrameworksFile(frameworksFile);
                }
                StringSet libToFrameworks = frameworkDependencies.getFrameworkClasses(toAnalyze);

                viaLogger.logToFile(toAnalyze, "fsa_filtered.json");

                // Must follow `filterDependencies`, because it removes server elements under the
                // sha1s collected there.
                removeFilteredElements(serverElements);

                // filter out any elements that are cross-language (such that analysis failed)
                resultMapper.processVulnerabilities(serverElements, analysisResult, config.inputType.equals("c_symbol") ? "c" : config.inputType);
                // After `processVulnerabilities` has recorded statuses (input type "c_symbol" is
                // passed as "c"), any sha1 with at least one CROSS_LANGUAGE status is collected in
                // lower case. Its elements are then removed from the request by a case-insensitive
                // key comparison, so `analyze` never sees them.
                Set<String> crossLanguageSha1s = analysisResult.getSha1ToCveToStatus().entrySet().stream()
                        .filter(entry -> entry.getValue().containsValue(VulnerabilityAnalysisResult.Status.CROSS_LANGUAGE))
                        .map(entry -> entry.getKey().toLowerCase())
                        .collect(Collectors.toSet());
                serverElements.getSha1ToElements().entrySet().removeIf(e -> crossLanguageSha1s.contains(e.getKey().toLowerCase()));
                if (!crossLanguageSha1s.isEmpty()) {
                    viaLogger.log("crossLanguageSha1s: " + String.join(",", crossLanguageSha1s));
                }
                // Kept on the instance so that `applyVulnerabilityResults` can give these
                // dependencies their recorded statuses later.
                this.crossLanguageSha1s.addAll(crossLanguageSha1s);

                // The result of `mkdirs` is not checked; the working directory is ensured before
                // the request is built.
                new File(config.workingDir).mkdirs();
                analysisRequest = new AnalysisRequest(effectiveAppPath, toAnalyze, libToFrameworks, serverElements);
            }

            // Merges `analyze`'s output into `analysisResult`, which already holds the statuses
            // from `processVulnerabilities`.
            analysisResult.appendResults(analyzeSilently(analysisRequest));

            progress.advanceStep(getProgressStep());

            // On a global failure, translation and result assignment are skipped; the deduped
            // dependencies keep no results, so the copy-back in `finally` finds nothing to copy.
            if (!analysisResult.isGlobalFailure()) {
                // Translation receives `getTranslationContext`, which is the run's config unless a
                // subclass overrides it.
                Set<VulnerabilityAnalysisResult> results = ApiTranslator.translate(analysisResult, getTranslationContext());
                progress.advanceStep(getProgressStep());
                applyVulnerabilityResults(analysisRequest, deduped, results);
                progress.advanceStep(getProgressStep());
                // write the file for debug purposes
                viaLogger.logToFile(deduped, "result.json");
            }

            metadata.endScan();
            progress.finish();
        } catch (Throwable e) {
            // print error for dev
            viaLogger.error("Unexpected error, message: " + e + "\n" + ExceptionUtils.getStackTrace(e));
            // Logs the cause on its own line as well as the full stack trace; the coded EUA170
            // below is the message the user sees.
            if (e.getCause() != null) {
                viaLogger.error("cause = " + e.getCause().toString());
            }

            // print error for user
            viaLogger.error(MessageCode.EUA170, "", "runAnalysis");
        } finally {
            // Maps results from the deduped copies back onto every original dependency with the
            // same sha1.
            if (deduped != null) {
                copyVulnerabilityResults(this.dependencies, deduped);
            }

            // Written whether the run succeeded or failed, using the exclusion strategy to drop
            // fields.
            viaLogger.logToFile(metadata, "metadata.json", new AnalysisMetadataExclusionStrategy());
        }

        // Cleanup happens outside the main `try`; a failure here is logged as EUA150 and does not
        // stop the summary.
        try {
            cleanupTempFiles();

        } catch (Exception e) {
            // Joining a single element returns it unchanged, so the text is just ":" followed by
            // the exception message.
            String errorMessage = String.join(System.lineSeparator(), ":" + e.getMessage());
            viaLogger.log(MessageCode.EUA150 + ": " + errorMessage);
        }

        // Fractional seconds are dropped by the int cast. For example, 3725 seconds gives h=1,
        // m=(3725%3600)/60=2 and s=5, which formats as "1:02:05".
        int totalSeconds = (int) metadata.getTotalScanSeconds();
        Duration d = Duration.ofSeconds(totalSeconds);
        long h = Math.abs(d.getSeconds()) / 3600;
        long m = (Math.abs(d.getSeconds()) % 3600) / 60;
        long s = (Math.abs(d.getSeconds()) % 60);
        String ds = String.format("%d:%02d:%02d", h, m, s);
        // A minus sign is added only when the duration is negative, because the fields above are
        // computed from the absolute value.
        String txt = d.getSeconds() < 0 ? "-" + ds : ds;
        log.info("Analysis finished (" + txt + ")                                         " + lineSeparator);
        log.info("SUMMARY");
        log.info("----------------------------------------" + lineSeparator);

        // The log file path is shown only in debug mode, since `cleanupTempFiles` deletes that
        // file otherwise.
        if (viaLogger.hasErrors()) {
            log.info("Issues encountered during analysis:" + System.lineSeparator() + String.join(System.lineSeparator(), getIssueMessages()));
            if (this.config.debug) {
                log.info("For more details please check the log file :" + viaLogger.getFilename());
            }
        } else {
            log.info("[EUA000] Analysis completed successfully");
        }
        log.info("------------------------------------------------------------------" + lineSeparator);

        if (badElements.size() > 0) {
            viaLogger.logToFile(badElements, "bad_elements.json");
        }

        // Groups formatted messages by their code, keeping only messages that pass
        // `isExternalMessage`; identical texts under one code collapse into one set entry.
        Map<MessageCode, Set<String>> internalMessages = viaLogger.getMessages().stream()
                .filter(this::isExternalMessage)
                .collect(Collectors.groupingBy(CodedMessage::getCode, Collectors.mapping(CodedMessage::format, Collectors.toSet())));

        return new EuaResult(internalMessages);
    }

    /**
     * A message must report having a code; it is then kept if its code field is null or not marked
     * EUA-internal.
     */
    private boolean isExternalMessage(CodedMessage msg) {
        return msg.hasCode() && (msg.code == null || !msg.code.isEuaInternal());
    }

    /**
     * "Deep" copies all dependency trees
     */
    private static Collection<DependencyInfo> deepCopy(Collection<DependencyInfo> dependencyInfos) {
        // Round-trips each root through Gson JSON, so children are copied recursively with the
        // tree. Fields Gson skips, such as transient ones, come back with default values.
        Collection<DependencyInfo> result = new LinkedList<>();
        Gson g = new Gson();
        dependencyInfos.forEach(di -> {
            String s = g.toJson(di);
            DependencyInfo copy = g.fromJson(s, DependencyInfo.class);
            result.add(copy);
        });
        return result;
    }

    /**
     * The second argument receives the deduped copies. For each sha1 it takes the first copy that
     * has a result and sets that same result object on every dependency in the first collection
     * with that sha1.
     */
    private void copyVulnerabilityResults(Collection<DependencyInfo> dependencyInfos, Collection<DependencyInfo> originals) {
        Map<String, List<DependencyInfo>> shaToDuplicateDeps = utils.groupBySha1(originals);
        Map<String, List<DependencyInfo>> shaToDeps = utils.groupBySha1(dependencyInfos);
        shaToDuplicateDeps.forEach((k, v) ->
                shaToDeps.get(k).forEach(di -> {
                    Optional<DependencyInfo> source = v.stream().filter(it -> it.getVulnerabilityAnalysisResult() != null).findFirst();
                    if (source.isPresent()) {
                        di.setVulnerabilityAnalysisResult(source.get().getVulnerabilityAnalysisResult());
                    }
                }));
    }

    /**
     * Collecting into a set removes duplicate texts and leaves no defined order.
     */
    private Set<String> getIssueMessages() {
        return viaLogger.getMessages().stream()
                .filter(this::isExternalMessage)
                .map(CodedMessage::format)
                .collect(Collectors.toSet());
    }

    protected abstract String getAppFileType();

    /**
     * Called only with a non-EMPTY request, and with System.err redirected by `analyzeSilently`.
     */
    public abstract GlobalAnalysisResult analyze(AnalysisRequest analysisRequest);

    public abstract int getParallelism();

    public abstract boolean isDebugMode();

    /**
     * Used to check the application file and every dependency system path that
     * `isIncludedInAnalysis` evaluates.
     */
    public abstract boolean isSupportedFileType(File file);

    /**
     * Percent of the progress bar one step of the run advances.
     */
    protected int getProgressStep() {
        // `prioritize` calls `advanceStep` up to five times with this value: three times on a
        // global failure, giving 21 percent with the default, and five times otherwise, giving 35
        // percent, before `finish`.
        return 7;
    }

    /**
     * What ApiTranslator needs besides the result: the settings of this run.
     */
    protected EffectiveUsageOptions getTranslationContext() {
        // Returns the live options object, including the parameters, debug flag and paths set
        // during `prioritize`.
        return config;
    }

    @SneakyThrows
    protected void cleanupTempFiles() {
        // Nothing is deleted in debug mode. Otherwise it removes the log file, the working
        // directory and the log file's parent directory; Commons IO's `deleteDirectory` returns
        // quietly when a directory does not exist.
        if (!this.config.debug) {
            Path logFile = viaLogger.getFilename();
            if (logFile.toFile().exists()) {
                Files.delete(logFile);
            }
            FileUtils.deleteDirectory(Paths.get(this.config.workingDir).toFile());
            FileUtils.deleteDirectory(viaLogger.getFilename().getParent().toFile());
        }
    }

    /**
     * Walks the trees breadth-first and keeps the first node seen for each sha1 or computed hash.
     * Later nodes with the same key are only compared for consistency. The result is flat: every
     * kept node's children list is cleared at the end.
     */
    private Collection<DependencyInfo> deduplicate(Collection<DependencyInfo> dependencyInfos) {
        Queue<DependencyInfo> queue = new LinkedList<>(dependencyInfos);
        Map<String, DependencyInfo> visited = new HashMap<>();
        List<DependencyInfo> toAnalyze = new LinkedList<>();
        while (!queue.isEmpty()) {
            DependencyInfo di = queue.poll();
            // Dependencies without a sha1 are keyed by `ScopeUtils.computeHash`, so they can still
            // collapse with equal twins.
            String hash = getSha1OrHash(di);
            if (visited.containsKey(hash)) {
                DependencyInfo v = visited.get(hash);
                Collection<DependencyInfo> c1 = v.getChildren();
                Collection<DependencyInfo> c2 = di.getChildren();
                // compare without the children, then restore them
                v.setChildren(null);
                di.setChildren(null);
                boolean areEqual = v.equals(di);
                v.setChildren(c1);
                di.setChildren(c2);
                // A mismatch is only logged; the first node seen stays the representative.
                if (!areEqual) {
                    viaLogger.error("Inconsistent dependencyInfo found for dependency with hash (sha1) =" + getSha1OrHash(v) + " artifactId = " + v.getArtifactId());
                }
            } else {
                visited.put(hash, di);
                toAnalyze.add(di);
            }
            // Children of duplicate nodes are enqueued too, so repeated subtrees are walked again;
            // `getChildren` must not return null here.
            queue.addAll(di.getChildren());
        }

        // Runs after the walk so that no queued node loses its children before being visited; it
        // turns the kept nodes into a flat list.
        for (DependencyInfo di : toAnalyze) {
            di.getChildren().clear();
        }
        return toAnalyze;
    }

    /**
     * The sha1 is used when present; otherwise a hash computed by `ScopeUtils`.
     */
    private static String getSha1OrHash(DependencyInfo m) {
        return m.getSha1() != null ? m.getSha1() : ScopeUtils.computeHash(m);
    }

    /**
     * @param dependencyInfos             Collection of dependencies from agent to be analyzed
     * @return List of DependencyInfos to analyze
     */
    private Collection<DependencyInfo> filterDependencies(AnalysisVulnerabilityElements serverVulnerabilityElements, Collection<DependencyInfo> dependencyInfos, String appPath) {
        // Returns the dependencies to analyze and trims each kept node's children in place.
        // Dependencies that are not kept go to `filteredSha1s` through `addIfKept`.
        List<DependencyInfo> result = new LinkedList<>();
        for (DependencyInfo currentDependencyInfo : dependencyInfos) {
            // check for required metadata we need to analyze the dependencyInfo, .c sources don't need it
            if (!(currentDependencyInfo.getSystemPath() != null && currentDependencyInfo.getSystemPath().endsWith(".c"))
                    && currentDependencyInfo.getAnalysisInputs() == null) {
                // Any dependency without analysis inputs aborts the whole run, unless its system
                // path ends with ".c".
                throw new InvalidAnalysisInputException("DependencyInfo@[groupId= " + currentDependencyInfo.getGroupId()
                        + ", artifactId= " + currentDependencyInfo.getArtifactId()
                        + ", version= " + currentDependencyInfo.getVersion()
                        + ", sha1= " + currentDependencyInfo.getSha1() + "]");
            }

            boolean keep;
            // `prioritize` calls this only with non-null server elements. For the null case,
            // children are left as they are and `requested` is false.
            if (serverVulnerabilityElements == null) {
                keep = isIncluded(serverVulnerabilityElements, appPath, currentDependencyInfo);
            } else {
                // Children are filtered first, and the pruned list replaces the original before
                // this node is judged.
                Collection<DependencyInfo> filteredChildren = filterDependencies(serverVulnerabilityElements, currentDependencyInfo.getChildren(), appPath);
                currentDependencyInfo.setChildren(filteredChildren);
                // "requested" means the server returned elements keyed by this dependency's sha1;
                // subclasses can use it in `acceptsElement`.
                boolean requested = serverVulnerabilityElements.getSha1ToElements().containsKey(currentDependencyInfo.getSha1());
                keep = isIncludedInAnalysis(serverVulnerabilityElements, appPath, currentDependencyInfo, requested);
            }
            addIfKept(result, currentDependencyInfo, keep);
        }
        return result;
    }

    /**
     * A rejected dependency adds both its sha1 and its additional sha1, so server elements under
     * either key are dropped later.
     */
    private void addIfKept(List<DependencyInfo> result, DependencyInfo currentDependencyInfo, boolean keep) {
        if (keep) {
            result.add(currentDependencyInfo);
        } else {
            filteredSha1s.add(currentDependencyInfo.getSha1());
            filteredSha1s.add(currentDependencyInfo.getAdditionalSha1());
        }
    }

    /**
     * A public entry point that judges a single dependency as not requested.
     */
    public boolean isIncluded(AnalysisVulnerabilityElements serverVulnerabilityElements, String appPath, DependencyInfo dependencyInfo) {
        return isIncludedInAnalysis(serverVulnerabilityElements, appPath, dependencyInfo, false);
    }

    /**
     * Checks run in order: an empty dependency is accepted; a dependency located at the
     * application path is rejected; then "test" scope, missing system paths and unsupported type
     * each reject it. Only a remaining dependency with at least one non-empty path of a supported
     * file type returns true.
     */
    protected boolean isIncludedInAnalysis(AnalysisVulnerabilityElements serverVulnerabilityElements, String appPath, DependencyInfo dependencyInfo, boolean requested) {
        // Empty dependencies are kept outright, so every later report in this method concerns a
        // non-empty one.
        if (ScopeUtils.isEmptyDependency(dependencyInfo)) {
            return true;
        }

        try {
            // If dependency has as its systemPath the analyzed application path - ignore it
            if (isAppPathCheckEnabled() && dependencyInfo.getSystemPath() != null && new File(dependencyInfo.getSystemPath()).getCanonicalPath().equals(new File(appPath).getCanonicalPath())) {
                viaLogger.error("Dependency Info has application systemPath. Sha1: " + dependencyInfo.getSha1() + " system paths: " + String.join(",", getSystemPaths(dependencyInfo)));
                return false;
            }
        } catch (IOException e) {
            viaLogger.error("IOException: failed to compare Dependency Info systemPath to application system path."
                    + "Sha1: " + dependencyInfo.getSha1()
                    + " system paths: " + String.join(",", getSystemPaths(dependencyInfo))
                    + " Exception message: " + e.getMessage());
            return false;
        }

        // A test-scoped dependency is only logged and then falls through to return false.
        if (ignoredScopes.contains(dependencyInfo.getScope())) {
            viaLogger.log("Ignoring dependency with scope " + dependencyInfo.getScope() + ", Sha1: " + dependencyInfo.getSha1()
                    + " artifactId: " + dependencyInfo.getArtifactId()
                    + " groupId: " + dependencyInfo.getGroupId());
        } else if (getSystemPaths(dependencyInfo).isEmpty()) {
            logFilteredDependency(dependencyInfo);
        } else if (!isTypeSupported(dependencyInfo.getType())) {
            viaLogger.debug("Invalid package type filtered: " + dependencyInfo.getType()
                    + " (artifactId:" + dependencyInfo.getArtifactId() + ") , sha1: " + dependencyInfo.getSha1());
        } else {
            // For example, a path "/libs/a.jar" that exists but has zero length fails
            // `isNonEmptyPath`. With the default `acceptsElement`, it is reported as EUA010, and
            // the method returns false unless another path is accepted.
            boolean anyAccepted = false;
            for (String systemPath : getSystemPaths(dependencyInfo)) {
                // we need to recursively filter out children's systemPaths and see if any are accepted
                Collection<DependencyInfo> filteredChildren = filterDependencies(serverVulnerabilityElements, dependencyInfo.getChildren(), appPath);
                dependencyInfo.setChildren(filteredChildren);
                if (isNonEmptyPath(systemPath) && isSupportedFileType(new File(systemPath))) {
                    anyAccepted = true;
                } else if (acceptsElement(systemPath, dependencyInfo, requested)) {
                    logFilteredDependency(dependencyInfo);
                } else {
                    viaLogger.debug("Invalid dependency filtered: " + systemPath + " (artifactId:" + dependencyInfo.getArtifactId() + ") , sha1: " + dependencyInfo.getSha1());
                }
            }
            return anyAccepted;
        }
        return false;
    }

    /**
     * Builds the short message and the details text, then passes them to the EUA010-or-plain-log
     * decision.
     */
    private void logFilteredDependency(DependencyInfo dependencyInfo) {
        String message = "(artifactId:" + dependencyInfo.getArtifactId() + ")";
        String details = "artifactId: " + dependencyInfo.getArtifactId()
                + ", sha1: " + dependencyInfo.getSha1();
        reportEmptyDependency(dependencyInfo, message, details);
    }

    /**
     * A hook used only for rejected paths: true reports the dependency through
     * `logFilteredDependency`, false logs only a debug line.
     */
    protected boolean acceptsElement(String systemPath, DependencyInfo dependencyInfo, boolean requested) {
        return true;
    }

    /**
     * Non-empty dependencies are logged as coded error EUA010 and count toward `hasErrors`; empty
     * ones get only a plain log line.
     */
    protected final void reportEmptyDependency(DependencyInfo d, String message, String details) {
        if (!ScopeUtils.isEmptyDependency(d)) {
            viaLogger.error(MessageCode.EUA010, message, details);
        } else {
            viaLogger.log("emptyDependency: " + d.getSha1());
        }
    }

    /**
     * Returns an immutable list with at most one entry; subclasses can return several paths, and
     * each is then evaluated in `isIncludedInAnalysis`.
     */
    protected List<String> getSystemPaths(DependencyInfo dependencyInfo) {
        String systemPath = dependencyInfo.getSystemPath();
        if (systemPath != null) {
            return Collections.singletonList(systemPath);
        }
        return Collections.emptyList();
    }

    /**
     * Blank strings are rejected before a `File` is created; otherwise the file must exist and
     * have a length above zero.
     */
    protected final boolean isNonEmptyPath(String path) {
        return StringUtils.isNotBlank(path) && isNonEmptyFile(new File(path));
    }

    protected abstract boolean isAppPathCheckEnabled();

    /**
     * Two passes. First, every translated result is set on all dependencies grouped under its
     * match value; a match value missing from the map makes `get` return null and throws a
     * `NullPointerException`, which `prioritize` catches. Second, every dependency still without a
     * result gets a new one, and `recordVulnerabilityStatuses` fills statuses for each group.
     */
    private void applyVulnerabilityResults(AnalysisRequest analysisRequest, Collection<DependencyInfo> dependencyInfos, Set<VulnerabilityAnalysisResult> vulnerabilityAnalysisResults) {
        Map<String, List<DependencyInfo>> hashToDeps = utils.groupBySha1(dependencyInfos);
        vulnerabilityAnalysisResults.forEach(res -> hashToDeps.get(res.getMatchValue()).forEach(cur -> {
            cur.setVulnerabilityAnalysisResult(res);
        }));

        // Grouped again after the first pass, so the second pass sees the results assigned above.
        Map<String, List<DependencyInfo>> shaToDeps = utils.groupBySha1(dependencyInfos);
        for (List<DependencyInfo> sha1Group : shaToDeps.values()) {
            // The sha1, additional sha1 and full hash are taken from the group's first member.
            String sha1 = sha1Group.iterator().next().getSha1();
            String additionalSha1 = sha1Group.iterator().next().getAdditionalSha1();
            String fullHash = sha1Group.iterator().next().getFullHash();

            for (DependencyInfo currentDependencyInfo : sha1Group) {
                if (currentDependencyInfo.getVulnerabilityAnalysisResult() == null) {
                    VulnerabilityAnalysisResult result = new VulnerabilityAnalysisResult();
                    currentDependencyInfo.setVulnerabilityAnalysisResult(result);
                    // Cross-language dependencies never reached `analyze`, so their recorded
                    // statuses are set directly, and each CVE gets an empty element set.
                    if (crossLanguageSha1s.contains(currentDependencyInfo.getSha1())) {
                        result.setVulnerableElementsStatus(analysisResult.getSha1ToCveToStatus().get(currentDependencyInfo.getSha1()));
                        analysisResult.getSha1ToCveToStatus().get(currentDependencyInfo.getSha1())
                                .forEach((cve, status) -> result.getVulnerableElements().put(cve, Collections.emptySet()));
                    }
                }
            }

            recordVulnerabilityStatuses(analysisRequest, sha1Group, sha1, additionalSha1, fullHash);
        }
    }

    /**
     * Picks the request key in order: sha1, then additional sha1, then full hash. For example, if
     * sha1 "x" is not a key but additional "y" is, "y" is used. It then records match value,
     * status and an element-set entry for each matching vulnerability on the result of the group's
     * first member.
     */
    private void recordVulnerabilityStatuses(AnalysisRequest analysisRequest, List<DependencyInfo> sha1Group, String sha1, String additionalSha1, String fullHash) {
        // sha := sha1 -> additional -> hash
        final String sha = analysisRequest.elements.getSha1ToElements().containsKey(sha1) ?
                sha1 : analysisRequest.elements.getSha1ToElements().containsKey(additionalSha1) ?
                additionalSha1 : fullHash;

        // The full-hash fallback is chosen without checking it, so nothing is recorded when that
        // key is absent too.
        if (analysisRequest.elements.getSha1ToElements().containsKey(sha)) {
            VulnerabilityAnalysisResult result = sha1Group.iterator().next().getVulnerabilityAnalysisResult();
            for (AnalysisLibVulnerability vulnerability : analysisRequest.elements.getSha1ToElements().get(sha)) {
                // Only vulnerabilities whose own sha1 equals the chosen key are recorded.
                if (vulnerability.getSha1().equals(sha)) {
                    // The match value states which identifier produced the server match: full
                    // hash, additional sha1 or sha1.
                    if (vulnerability.isAddedByFullHash()) {
                        result.setMatchValue(fullHash);
                    } else if (vulnerability.isAddedByAdditionalSha1()) {
                        result.setMatchValue(additionalSha1);
                    } else {
                        result.setMatchValue(sha);
                    }

                    String cve = vulnerability.getVulnerability();
                    // A CVE counts as analyzed if it has a recorded status for its sha1 or an
                    // invoked trace; otherwise the metadata's green-shield counter is incremented
                    // for that CVE and sha1.
                    boolean wasAnalyzed = (analysisResult.getSha1ToCveToStatus().getOrDefault(vulnerability.getSha1(), new HashMap<>()).containsKey(vulnerability.getVulnerability()) ||
                            hasInvokedVulnerableCode(vulnerability));
                    if (!wasAnalyzed) {
                        metadata.incrementGreenShield(new CVE(cve, vulnerability.getSha1()));
                    }
                    // If no status was recorded, SUCCESS is used.
                    VulnerabilityAnalysisResult.Status status = analysisResult.getSha1ToCveToStatus().getOrDefault(vulnerability.getSha1(), new HashMap<>()).getOrDefault(cve, VulnerabilityAnalysisResult.Status.SUCCESS);
                    result.getVulnerableElementsStatus().put(cve, status);

                    // Adds an empty element set only when the CVE has none, so elements that are
                    // already present stay.
                    if (!result.getVulnerableElements().containsKey(cve)) {
                        result.getVulnerableElements().put(cve, Collections.emptySet());
                    }
                }
            }
        }
    }

    /**
     * True only when some vulnerable element under the vulnerability's sha1 has a trace for the
     * same CVE with at least one code invocation.
     */
    private boolean hasInvokedVulnerableCode(AnalysisLibVulnerability vulnerability) {
        Map<String, Collection<AnalysisVulnerableElement>> sha1sToVulnerableElements = analysisResult.getSha1ToVulnerableElements();
        if (sha1sToVulnerableElements.containsKey(vulnerability.getSha1())) {
            for (AnalysisVulnerableElement vulnerableElement : sha1sToVulnerableElements.get(vulnerability.getSha1())) {
                for (AnalysisVulnerabilityTrace trace : vulnerableElement.getVulnerableTraces()) {
                    if (trace.getVulnerability().equals(vulnerability.getVulnerability()) && trace.getCodeInvocations().size() > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A hook used in `isIncludedInAnalysis`; the default accepts every package type.
     */
    protected boolean isTypeSupported(String type) {
        return true;
    }

    /**
     * @param serverSender
     * @param dependencyInfos List of dependencies to be analyzed
     * @return the vulnerable elements received from the server
     */
    @SneakyThrows
    private AnalysisVulnerabilityElements fetchVulnerabilityElements(ServerSender<AnalysisVulnerabilityElements> serverSender,
                                                                     Collection<DependencyInfo> dependencyInfos) {
        // The elements query is timed in the metadata; `endElementsQuery` is skipped when `send`
        // throws.
        try {
            viaLogger.log("sendCheckVulnerabilities");
            metadata.startElementsQuery();
            AnalysisVulnerabilityElements res = serverSender.send(dependencyInfos);
            metadata.endElementsQuery();
            viaLogger.log("serverElements Received");
            return res;
        } catch (Exception e) {
            String message = e.getMessage();
            if (e.getCause() != null) {
                message += " " + e.getCause().toString();
            }
            message = "sendCheckVulnerabilities: " + message;

            // `InvalidAnalysisInputException` is not given a coded error here. Other failures are
            // logged as EUA025 when the organization lacks the feature and EUA020 otherwise. All
            // of them are rethrown as an `AnalysisException` that carries only the message text.
            if (!(e instanceof InvalidAnalysisInputException)) {
                MessageCode code = e instanceof OrganizationEUANotEnabledException ? MessageCode.EUA025 : MessageCode.EUA020;
                viaLogger.error(code, "", message);
            }
            throw new AnalysisException(message);
        }
    }

    /**
     * Removes each filtered sha1, including a possible null, from the request map; only removals
     * that found an entry are logged.
     */
    private void removeFilteredElements(AnalysisVulnerabilityElements serverVulnerabilityElements) {
        for (String filteredOutSha1 : filteredSha1s) {
            Collection removed = serverVulnerabilityElements.getSha1ToElements().remove(filteredOutSha1);
            if (removed != null) {
                viaLogger.log(String.format("element of a filtered dependency [%s] will not be analyzed", filteredOutSha1));
            }
        }
    }

    /**
     * Sends System.err to a `RedirectedErrorStream` while `analyze` runs. Because System.err is
     * JVM-wide, output from other threads is redirected for that period too.
     */
    @SneakyThrows
    private GlobalAnalysisResult analyzeSilently(AnalysisRequest analysisRequest) {
        // replace System.err during the analysis and restore it afterwards
        PrintStream stdErr = System.err;
        try (PrintStream expectNowhere = new RedirectedErrorStream()) {
            System.setErr(expectNowhere);

            // A reference comparison against the `EMPTY` sentinel; the empty request skips
            // `analyze` and yields an empty result.
            if (analysisRequest != AnalysisRequest.EMPTY) {
                viaLogger.log("start analysis");
                GlobalAnalysisResult result = analyze(analysisRequest);
                viaLogger.log("analysis end");
                return result;
            } else {
                return new GlobalAnalysisResult();
            }
        } finally {
            // Restores the saved stream even when `analyze` throws.
            System.setErr(stdErr);
        }
    }

    /**
     * Defaults to the same check used for dependency paths; subclasses can apply a stricter test
     * to the application file.
     */
    protected boolean isValidAppFile(File appFile) {
        return isSupportedFileType(appFile);
    }

    /**
     * Reference equals among nodes with the same hash
     */
    private static void shareDedupedChildren(Collection<DependencyInfo> dependencyInfos) {
        // Two breadth-first passes. The first maps each non-deduped node's sha1 to that node, with
        // a later node overwriting an earlier one, and does not enter deduped subtrees. The second
        // gives each deduped node with a non-null sha1 the very children list of its mapped node,
        // so both share one list.
        Map<StringWrapper, DependencyInfo> shaToDep = new HashMap<>();

        Queue<DependencyInfo> queue = new LinkedList<>(dependencyInfos);
        while (!queue.isEmpty()) {
            DependencyInfo curDependencyInfo = queue.poll();
            if (!curDependencyInfo.isDeduped()) {
                shaToDep.put(new StringWrapper(curDependencyInfo.getSha1()), curDependencyInfo);
                if (curDependencyInfo.getChildren() != null) {
                    queue.addAll(curDependencyInfo.getChildren());
                }
            }
        }

        Queue<DependencyInfo> q = new LinkedList<>(dependencyInfos);
        while (!q.isEmpty()) {
            DependencyInfo d = q.poll();
            if (d.isDeduped()) {
                StringWrapper key = new StringWrapper(d.getSha1());
                // Deduped nodes with a null sha1 or no non-deduped counterpart keep their own
                // children.
                if (key.value != null && shaToDep.containsKey(key)) {
                    d.setChildren(shaToDep.get(key).getChildren());
                }
            } else {
                q.addAll(d.getChildren());
            }
        }
    }

    /**
     * Exceptions from the file checks, such as a `SecurityException`, are reported as an empty
     * file rather than thrown.
     */
    public boolean isNonEmptyFile(File file) {
        try {
            return file.exists() && file.length() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Without a match rule, the error flags keep their defaults. With one, `matchesNone` sets the
     * parse-error flag and `matchesAll` sets the syntax-error flag.
     */
    private static BadElement createBadElement(AnalysisLibVulnerability alv, VulnerableElement ve, FileMatchRule matchRule) {
        BadElement badElement = new BadElement(ve, alv.getArtifactId(), alv.getVulnerability(), alv.getSha1());
        if (matchRule != null) {
            badElement.setParseError(matchRule.matchesNone);
            badElement.setSyntaxError(matchRule.matchesAll);
        }
        return badElement;
    }

    protected final void addBadElement(AnalysisLibVulnerability alv, VulnerableElement ve) {
        BadElement badElement = createBadElement(alv, ve, null);
        storeBadElement(alv, badElement);
    }

    protected final void addBadElementWithError(AnalysisLibVulnerability alv, VulnerableElement ve, FileMatchRule matchRule) {
        BadElement badElement = createBadElement(alv, ve, matchRule);
        storeBadElement(alv, badElement);
    }

    /**
     * Whitelisted libraries are only logged, so they never reach bad_elements.json.
     */
    private void storeBadElement(AnalysisLibVulnerability alv, BadElement badElement) {
        if (!alv.isWhitelisted()) {
            badElements.add(badElement);
            viaLogger.log("adding bad element: " + badElement);
        } else {
            viaLogger.log("not adding bad element for cleared library: " + alv);
        }
    }

    /**
     * Checks every call site of every caller node that is not skipped and not ignored. A call site
     * with a null or empty successor set goes to `reportMissingTarget`, which by default throws,
     * so the first missing target stops the walk.
     */
    protected final void reportMissingTargets(CallGraph callGraph) {
        for (CallGraphNode caller : callGraph) {
            if (!isSkippedItem(caller)) {
                // The raw iterator's elements are cast to `CallSite`.
                Iterator callSites = caller.callSites();
                while (callSites.hasNext()) {
                    CallSite callSite = (CallSite) callSites.next();
                    if (!isIgnoredMissingTarget(caller, callSite)) {
                        Set<CallGraphNode> targets = callGraph.getSuccessorsVia(caller, callSite);
                        if (targets == null || targets.isEmpty()) {
                            reportMissingTarget(caller, callSite);
                        }
                    }
                }
            }
        }
    }

    @SneakyThrows
    protected void reportMissingTarget(CallGraphNode caller, CallSite callSite) {
        throw new AnalysisException("missing target: " + callSite.name);
    }

    /**
     * A hook; the default treats every missing target as reportable.
     */
    protected boolean isIgnoredMissingTarget(CallGraphNode caller, CallSite callSite) {
        return false;
    }

    /**
     * Callers are skipped when `CallGraphFilter` excludes their name.
     */
    protected boolean isSkippedItem(CallGraphNode caller) {
        return CallGraphFilter.isExcluded(caller.getName());
    }

}
