/*
 * Builds one analysis state per type from a StateTable. Each key of the table's entries is reduced
 * to its first element paired with its index looked up in the stateIndex; the state for that pair
 * is joined with whatever was already gathered for the same type. stateFactory supplies the
 * starting state when a type is seen for the first time. Instances come only from create.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.ARTypeEntry;

public final class StateMerger {

    private final Supplier<AnalysisState> stateFactory;
    private final Map<AnalysisNode, AnalysisState> stateByType = new HashMap<>();

    private StateMerger(Supplier<AnalysisState> stateFactory) {
        this.stateFactory = stateFactory;
    }

    public static StateMerger create(StateTable table, Supplier<AnalysisState> stateFactory) {
        StateMerger merger = new StateMerger(stateFactory);
        // The pairs are collected into a set before the loop, so each distinct pair is handled
        // once.
        table.entries.keySet()
                .stream()
                .map(entry -> new ValuePair<>(entry.first, table.stateIndex.lookup(entry.second)))
                .collect(Collectors.toSet())
                .forEach(entry -> {
                    AnalysisState state = table.stateFor(entry);
                    // The first element of every key must be an ARTypeEntry, or the cast fails.
                    ARType type = ((ARTypeEntry)entry.first).getType();

                    // Pairs without a state are skipped. join is called on the table's own state,
                    // and that same object then becomes the type's entry, replacing the earlier
                    // one; the fresh default state is never stored.
                    if(state != null) {
                        state.join(merger.stateByType.getOrDefault(type, merger.stateFactory.get()));
                        merger.stateByType.put(type, state);
                    }
                });

        return merger;
    }

}
