package lorlerix.analysis.vulnerabilities;

import java.util.Collection;
import java.util.Map;

import org.lorlerix.agent.api.model.DependencyInfo;

import lorlerix.analysis.server.ServerSender;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

/**
 * Effective-usage analysis: asks the sender for the vulnerable elements of the dependencies, finds
 * which of them the application reaches, and attaches the results to the dependencies.
 */
public interface VulnerabilitiesAnalysis {

    /**
     * Runs prioritize and returns the texts of the issues found.
     */
    @Deprecated
    Collection<String> runAnalysis(ServerSender<AnalysisVulnerabilityElements> serverSender, Collection<DependencyInfo> dependencyInfos, Map<String, String> parameters);

    EuaResult prioritize(ServerSender<AnalysisVulnerabilityElements> serverSender, Collection<DependencyInfo> dependencyInfos, Map<String, String> parameters);
}
