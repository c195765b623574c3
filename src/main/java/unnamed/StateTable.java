package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;

/**
 * The states an analysis reached: for each node and the id of the state it was entered with, the
 * id of the state after it. The ids are those of stateIndex.
 */
public final class StateTable {
    public final Map<ValuePair<AnalysisNode, Integer>, Integer> entries = new HashMap<>();
    public final StateIndex stateIndex;

    public StateTable(StateIdTable ids) {
        this.stateIndex = new StateIndex(ids);
    }

    /**
     * The state a node was entered with, paired with it.
     */
    public AnalysisState stateFor(ValuePair<AnalysisNode, AnalysisState> entry) {
        return entry.second == null ? null : entry.second.clone();
    }

    /**
     * The states by their ids.
     */
    public static final class StateIndex {
        private final StateIdTable ids;

        StateIndex(StateIdTable ids) {
            this.ids = ids;
        }

        public AnalysisState lookup(Integer id) {
            return ids.getState(id);
        }
    }
}
