package unnamed;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.lorlerix.agent.via.api.InvocationType;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * The precise analysis of Java: the call graph (0-1-CFA) of the entry class, built over the
 * application's classes and its libraries, and the traces from its methods to the vulnerable
 * elements. The entry is confirmed when a trace was found.
 */
public final class JavaCallGraphAnalyzer extends CallGraphAnalyzer {
    private final Map<String, InvocationType> invocationTypes;
    /**
     * The library file of each sha1, and the class path of all libraries; set before the first
     * analysis.
     */
    Map<String, File> librariesBySha1;
    String libraryClassPath;
    private CallGraphLoader loader;

    public JavaCallGraphAnalyzer(Map<String, InvocationType> invocationTypes) {
        this.invocationTypes = invocationTypes;
    }

    @Override
    public ValuePair<GlobalAnalysisResult, Boolean> analyze(AnalysisLibVulnerability vulnerability, int vulnerabilityCount, float progressShare, String entry) {
        CallGraph callGraph;
        synchronized (this) {
            if (loader == null) {
                loader = new CallGraphLoader(false, false, metadata);
                loader.getHierarchy(libraryClassPath.isEmpty() ? appPath : appPath + File.pathSeparator + libraryClassPath);
            }
            callGraph = loader.buildCallGraph(entry, librariesBySha1.getOrDefault(vulnerability.getSha1(), new File(appPath)));
        }
        GlobalAnalysisResult result = new TraceBuilder(invocationTypes).buildTraces(callGraph, vulnerability);
        boolean confirmed = result.getSha1ToVulnerableElements().values().stream().flatMap(Collection::stream)
                .map(AnalysisVulnerableElement::getVulnerableTraces).anyMatch(traces -> !traces.isEmpty());
        return new ValuePair<>(result, confirmed);
    }
}
