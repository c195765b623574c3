package unnamed;

import java.util.Stack;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;

/**
 * Callbacks for analysis transitions, entries, stack snapshots and completion.
 */
public interface AnalysisListener {
	void onTransition(AnalysisNode node, AnalysisState state, AnalysisState after, int depth);

	void onComplete();

	void onStackSnapshot(Stack<ValuePair<Integer, AnalysisState>> stack);

	void onEntry(ValuePair<Integer, AnalysisState> pair);
}
