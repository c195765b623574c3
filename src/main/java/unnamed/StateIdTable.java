/*
 * Bidirectional table giving each distinct AnalysisState a sequential integer id starting at 1.
 * Keys rely on AnalysisState's equals and hashCode. Both maps share one stored clone per state,
 * and getState hands out a fresh clone. Later changes to the caller's or returned objects
 * therefore leave the table unchanged.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.lorlerix.analysis.AnalysisState;

/**
 * Maps analysis states to unique identifiers.
 */
public final class StateIdTable {
    private Map<AnalysisState, Integer> idByState = new HashMap<>();
    private Map<Integer, AnalysisState> stateById = new TreeMap<>();
    private AtomicInteger nextId = new AtomicInteger(1);

    public final AnalysisState getState(Integer id) {
        AnalysisState state;
        if ((state = stateById.get(id)) != null) {
            return state.clone();
        }
        // An unknown id yields null.
        return null;
    }

    public final Integer getId(AnalysisState state) {
        return idByState.get(state);
    }

    public final Integer getOrAssignId(AnalysisState state) {
        Integer id;
        if ((id = getId(state)) == null) {
            id = nextId.getAndIncrement();
            // The clone is stored rather than the argument, so mutating the caller's state cannot
            // alter the key's hash inside idByState.
            AnalysisState copy = state.clone();
            idByState.put(copy, id);
            stateById.put(id, copy);
        }
        return id;
    }
}
