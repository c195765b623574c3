package unnamed;

import java.util.Stack;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;

/**
 * Listener that ignores every analysis event; use where callbacks are required but unwanted.
 */
public final class NoOpAnalysisListener implements AnalysisListener {
	@Override
	public final void onTransition(AnalysisNode node, AnalysisState state, AnalysisState after, int depth) {

	}

	@Override
	public final void onComplete() {

	}

	@Override
	public final void onStackSnapshot(Stack<ValuePair<Integer, AnalysisState>> stack) {

	}

	@Override
	public final void onEntry(ValuePair<Integer, AnalysisState> pair) {

	}
}
