package unnamed;

import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * Decides whether a parsed type falls under a file match rule.
 */
public interface ScopeMatcher {

    boolean matches(FileMatchRule rule, ARType type);
}
