package unnamed;

import java.util.Collections;

/**
 * Options for code that is built for a method rather than read.
 */
public final class Summaries {

    private Summaries() {
    }

    /**
     * Options with no entries and the defaults.
     */
    public static AnalysisOptions empty() {
        return new AnalysisOptions(Collections.emptyList());
    }
}
