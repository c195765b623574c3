package lorlerix.analysis.server;

import java.util.Collection;

import org.lorlerix.agent.api.model.DependencyInfo;

import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

/**
 * A source of the vulnerable elements of dependencies: the service, or a local db file.
 */
public abstract class VulnerabilitiesChecker implements ServerSender<AnalysisVulnerabilityElements> {

    @Override
    public abstract AnalysisVulnerabilityElements send(Collection<DependencyInfo> dependencies);

    /**
     * Names the local db file to read; a checker that asks the service has none and ignores it.
     */
    public void setdb(String db) {
    }
}
