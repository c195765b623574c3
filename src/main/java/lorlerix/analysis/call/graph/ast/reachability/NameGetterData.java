/*
 * Replaces NameGetter's normalized DATA comparison with fuzzy matching. Two bodies match if the
 * Levenshtein distance of the raw texts gives a FuzzyMatcher.similarity of 0.1 or below against
 * both normalized texts. Failing that, chunkedMatch on the normalized texts is tried, then
 * blockMatch on the raw texts, and the first success wins.
 */
package lorlerix.analysis.call.graph.ast.reachability;

import org.apache.commons.text.similarity.LevenshteinDistance;

import unnamed.FuzzyMatcher;
import unnamed.HierarchyFactory;

public class NameGetterData extends NameGetter {
    public NameGetterData(String functionStart, String jsPath, String type, String projectPath) {
        super(functionStart, jsPath, type, projectPath);
    }

    @Override
    protected final boolean matchesNormalized(String method1, String method2) {
        new FuzzyMatcher();
        LevenshteinDistance d = new LevenshteinDistance();
        String first = HierarchyFactory.normalize(method1);
        String second = HierarchyFactory.normalize(method2);
        Integer distance = d.apply(method1, method2);
        boolean match = FuzzyMatcher.similarity(first, distance) <= 0.1D && FuzzyMatcher.similarity(second, distance) <= 0.1D;
        if (!match) {
            match = FuzzyMatcher.chunkedMatch(first, second, d);
        }

        if (!match) {
            match = FuzzyMatcher.blockMatch(method1, method2, d);
        }

        return match;
    }

}
