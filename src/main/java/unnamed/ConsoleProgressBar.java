/*
 * Prints a text progress line to standard output: a spinner, a bar of 33 cells and percentages.
 * When singleLine is true each update goes on its own line; otherwise a carriage return lets the
 * next update overwrite it. The fields step, progress and finished are shared state. advanceStep
 * increments step, and every percentage is recomputed as step times totalSteps. finish sets
 * finished so that every clamp reports 100, and reset clears all three fields except the spinner
 * position.
 */
package unnamed;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

/**
 * The type Console progress bar.
 */
public final class ConsoleProgressBar implements ProgressListener {

    private static final List<String> spinnerFrames = Arrays.asList("|", "/", "-", "\\");
    private static final int spinnerLength = spinnerFrames.size();
    private boolean singleLine;
    /**
     * Starts at 1, so the first advanceStep renders step 2.
     */
    private int step = 1;
    private int spinnerIndex = 0;
    /**
     * Overwritten by every computeProgress call, so it holds the last step × totalSteps product.
     */
    private int progress = 0;
    private boolean finished;


    /**
     * Instantiates a new Console progress bar.
     *
     * @param singleLine the single line
     */
    public ConsoleProgressBar(boolean singleLine) {
        this.singleLine = singleLine;
    }

    /**
     * Reset.
     */
    @Override
    public final void reset() {
        step = 1;
        progress = 0;
        finished = false;
    }

    private int getClampedProgress() {
        return clampProgress(progress);
    }

    /**
     * Advance step.
     *
     * @param totalSteps the total steps
     */
    @Override
    public final void advanceStep(int totalSteps) {
        // Example: after reset, advanceStep(10) sets step to 2 and progress to 20, then renders
        // 20%.
        this.step++;
        render(computeProgress(totalSteps), true, totalSteps);
    }

    /**
     * Finish.
     */
    @Override
    public final void finish() {
        // This does nothing once progress has reached 100. Otherwise it sets the finished flag,
        // which makes every later clamp report 100 until reset.
        if (progress < 100) {
            this.finished = true;
            // Passing 0 as the total sets progress to 0, but the clamp still reports 100 because
            // finished is already set.
            render(getClampedProgress(), true, 0);
        }
    }

    private void appendProgressLine(int stepProgress, StringBuilder progressStringBuilder, boolean appendToStatusString, int totalSteps) {

        progressStringBuilder.append("] Current Step: {0}%  (Total Progress: {1}%)    ");
        if (appendToStatusString) {
            // With appendToStatusString true, the bar's # cells are blanked. MessageFormat fills
            // {0} with the step percentage and {1} with the total; the trailing 100 has no
            // placeholder.
            print(MessageFormat.format(progressStringBuilder.toString().replaceAll("#", " "),
                    formatProgress(stepProgress), formatProgress(computeProgress(totalSteps)), 100));
        } else {
            print(MessageFormat.format(progressStringBuilder.toString(),
                    formatProgress(stepProgress), formatProgress(computeProgress(totalSteps)), 100));
        }
    }

    /**
     * There is no upper bound: step 12 with totalSteps 10 reports 120. Zero is raised to 1 so the
     * display never shows 00 before finishing.
     */
    private int clampProgress(int p) {
        if (finished) {
            return 100;
        } else if (p == 0) {
            return 1;
        }
        return p;
    }

    private String formatProgress(int progress) {
        int clamped = clampProgress(progress);
        // Two-digit padding: 5 becomes "05", and 100 stays "100".
        return String.format("%02d", clamped);
    }

    private void print(String s) {
        if (this.singleLine) {
            System.out.println(s);
            return;
        }
        System.out.print(s);
        System.out.print("\r");
    }

    private int computeProgress(int totalSteps) {
        // This has a side effect: it rewrites the progress field, which finish later checks
        // against 100.
        progress = step * totalSteps;
        return getClampedProgress();
    }

    private void render(double progress, boolean appendToStatusString, int total) {
        int localProgress = (int) progress;
        double currentProgress = ((double) localProgress / 100) * 100;
        // Each bar cell is 3 percent: 50% draws 16 cells and 99% or more fills all 33.
        int numBars = (int) (currentProgress / 3);
        StringBuilder progressStringBuilder = new StringBuilder("[INFO] ");
        appendSpinner(progressStringBuilder);
        appendBar(numBars, progressStringBuilder);

        if (appendToStatusString) {
            // In this mode two lines are printed: the first shows only the total, and the second
            // shows a blanked bar with both percentages. The spinner advances once for each line.
            progressStringBuilder.append("]                    (Total Progress: {0}%)     ");
            print(MessageFormat.format(progressStringBuilder.toString(), formatProgress((int) currentProgress),
                    formatProgress(computeProgress(total)), 100));
            progressStringBuilder = new StringBuilder("[INFO] ");
            appendSpinner(progressStringBuilder);
            appendBar(numBars, progressStringBuilder);
            appendProgressLine(0, progressStringBuilder, true, total);
        } else {
            appendProgressLine((int) currentProgress, progressStringBuilder, false, total);
        }

    }

    private void appendSpinner(StringBuilder progressStringBuilder) {
        // The spinner index wraps every 16 calls, and each frame is held for 4 calls: calls 0–3
        // show |, calls 4–7 show /, and so on.
        int curSpinnerStep = spinnerIndex % (spinnerLength << 2);
        int curFrame = (curSpinnerStep / 4) % spinnerLength;
        progressStringBuilder.append(spinnerFrames.get(curFrame));
        spinnerIndex = spinnerIndex + 1;
    }

    @Override
    public final void updateProgress(double progress, int totalSteps) {
        render(progress, false, totalSteps);
    }

    private static void appendBar(int numBars, StringBuilder progressStringBuilder) {
        progressStringBuilder.append(" [");
        for (int i = 0; i < numBars; i++) {
            progressStringBuilder.append("#");
        }
        // Pads the bar to 33 cells; above 99% no padding is added, and values over 101% draw more
        // than 33 cells.
        for (int i = numBars; i < 33; i++) {
            progressStringBuilder.append(" ");
        }
    }
}
