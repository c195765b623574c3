package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Results kept while one call graph is built, by key; CallGraphRunner empties them before each
 * build.
 */
public final class AnalysisResult {
    public static final Map<String, Object> resultsByKey = new ConcurrentHashMap<>();

    private AnalysisResult() {
    }
}
