package unnamed;

/**
 * Receives progress updates for a multi-step task.
 */
public interface ProgressListener {
    /**
     * report progress
     *
     * @param progress      progress
     * @param indexProgress index progress
     */
    void updateProgress(double progress, int indexProgress);

    /**
     * reset current indexProgress listener
     */
    void reset();

    /**
     * finish no matter what the indexProgress is set that to 100%
     */
    void finish();

    /**
     * advance to next step
     *
     * @param total total steps
     */
    void advanceStep(int total);
}
