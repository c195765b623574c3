package unnamed;

import java.util.Collection;
import java.util.Collections;

import org.lorlerix.agent.api.model.DependencyInfo;

import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

/**
 * What one analysis run works on: the application path, the dependencies left after filtering,
 * their framework classes and the vulnerable elements the server returned.
 */
public final class AnalysisRequest {
    public static final AnalysisRequest EMPTY = new AnalysisRequest(null, Collections.emptyList(), new StringSet(), new AnalysisVulnerabilityElements());

    public final String appPathValue;
    public final Collection<DependencyInfo> dependencies;
    public final StringSet pathSet;
    public final AnalysisVulnerabilityElements elements;

    public AnalysisRequest(String appPathValue, Collection<DependencyInfo> dependencies, StringSet pathSet, AnalysisVulnerabilityElements elements) {
        this.appPathValue = appPathValue;
        this.dependencies = dependencies;
        this.pathSet = pathSet;
        this.elements = elements;
    }
}
