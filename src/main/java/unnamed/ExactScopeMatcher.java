package unnamed;

import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * A rule that matches all or none says so; otherwise its pattern, when it has one, must equal
 * the type's name.
 */
public final class ExactScopeMatcher implements ScopeMatcher {

    @Override
    public final boolean matches(FileMatchRule rule, ARType type) {
        if (rule.matchesAll || rule.matchesNone) {
            return rule.matchesAll;
        }
        return !rule.hasPattern || rule.pattern.equals(type.getName());
    }
}
