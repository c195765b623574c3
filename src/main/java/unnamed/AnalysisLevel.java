package unnamed;

/**
 * The enum Analysis level.
 */
public enum AnalysisLevel {
    /**
     * Higher numbers mean a deeper level of analysis; fromLevel maps each number back to its
     * constant.
     */
    JavaTypeAnalysis(4),
    ReflectionAnalysis(3),
    DeepAnalysis(2),
    RoughAnalysis(1);

    public final int level;

    /**
     * Instantiates a new Analysis level.
     *
     * @param level the level
     */
    AnalysisLevel(int level) {
        this.level = level;
    }

    /**
     * From level.
     *
     * @param level the level
     * @return the analysis level
     */
    public static AnalysisLevel fromLevel(int level) {
        if (level == 4) {
            return JavaTypeAnalysis;
        } else if (level == 3) {
            return ReflectionAnalysis;
        } else if (level == 2) {
            return DeepAnalysis;
        } else if (level == 1) {
            return RoughAnalysis;
        } else {
            // Any level outside 1 to 4 throws instead of falling back to a default.
            throw new AnalysisException("Analysis level must be an integer between 1-4, given level is:" + level);
        }
    }
}
