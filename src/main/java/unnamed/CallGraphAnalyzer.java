package unnamed;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import lorlerix.analysis.utils.AnalysisMetadata;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * The precise analysis of one language: analyze checks, for one vulnerability, whether the
 * entry really reaches its vulnerable elements, and returns the traces found with true when the
 * entry is confirmed. init hands in the state of the run before each analysis.
 */
public abstract class CallGraphAnalyzer {
    protected ProgressListener progress;
    protected String appPath;
    protected Map<AnalysisLibVulnerability, Map<String, Set<Set<String>>>> vulnerabilityEntries;
    protected AnalysisParser parser;
    protected String analysisTarget;
    protected int parallelism;
    protected Path workingDirectory;
    protected Map<String, Set<Set<String>>> failedEntryScopes;
    protected RelativePathResolver pathResolver;
    protected AnalysisMetadata metadata;

    public void init(ProgressListener progress, String appPath, Map<AnalysisLibVulnerability, Map<String, Set<Set<String>>>> vulnerabilityEntries, AnalysisParser parser, String analysisTarget, int parallelism, Path workingDirectory, Map<String, Set<Set<String>>> failedEntryScopes, RelativePathResolver pathResolver, AnalysisMetadata metadata) {
        this.progress = progress;
        this.appPath = appPath;
        this.vulnerabilityEntries = vulnerabilityEntries;
        this.parser = parser;
        this.analysisTarget = analysisTarget;
        this.parallelism = parallelism;
        this.workingDirectory = workingDirectory;
        this.failedEntryScopes = failedEntryScopes;
        this.pathResolver = pathResolver;
        this.metadata = metadata;
    }

    public abstract ValuePair<GlobalAnalysisResult, Boolean> analyze(AnalysisLibVulnerability vulnerability, int vulnerabilityCount, float progressShare, String entry);
}
