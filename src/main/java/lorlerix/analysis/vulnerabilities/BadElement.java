package lorlerix.analysis.vulnerabilities;

import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

/**
 * A vulnerable element the analysis could not find or parse in its library.
 */
public class BadElement {

    private final VulnerableElement element;
    private final String artifactId;
    private final String vulnerability;
    private final String sha1;
    private boolean parseError;
    private boolean syntaxError;

    public BadElement(VulnerableElement element, String artifactId, String vulnerability, String sha1) {
        this.element = element;
        this.artifactId = artifactId;
        this.vulnerability = vulnerability;
        this.sha1 = sha1;
    }

    public void setParseError(boolean parseError) {
        this.parseError = parseError;
    }

    public void setSyntaxError(boolean syntaxError) {
        this.syntaxError = syntaxError;
    }

    @Override
    public String toString() {
        return element + " of " + artifactId + "(" + sha1 + ") " + vulnerability
                + (parseError ? " parse error" : "") + (syntaxError ? " syntax error" : "");
    }
}
