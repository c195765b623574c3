package unnamed;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * A step that checks the server's vulnerable elements against the libraries they are said to be
 * in.
 */
public abstract class VulnerableElementCheck {
    protected final GlobalAnalysisResult result;
    protected final VulnerabilityAnalyzer analyzer;
    protected final ViaLogger logger = ViaLogger.getInstance();

    protected VulnerableElementCheck(GlobalAnalysisResult result, VulnerabilityAnalyzer analyzer) {
        this.result = result;
        this.analyzer = analyzer;
    }

    public abstract void analyze(String reachability, AnalysisVulnerabilityElements elements);

    /**
     * An element the library does not hold is reported as a library with missing details.
     */
    protected void reportMissingElement(AnalysisLibVulnerability vulnerability, VulnerableElement element) {
        logger.error(MessageCode.EUA280, element.getElement(), vulnerability.getVulnerability() + " of " + vulnerability.getArtifactId() + " (" + vulnerability.getSha1() + ")");
    }
}
