package unnamed;

import org.lorlerix.analysis.ar.nodes.ARFile;

/**
 * Records a parsed file: gives each of its nodes an id (so the analyses find them by it) and tells
 * the tracker.
 */
public class AnalysisRecorder {
    private final Tracker tracker;

    public AnalysisRecorder(Tracker tracker) {
        this.tracker = tracker;
    }

    public void record(ARFile file) {
        file.register();
        file.getDescendants().forEach(node -> node.register());
        tracker.track(file);
    }
}
