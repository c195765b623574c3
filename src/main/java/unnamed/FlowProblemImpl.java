package unnamed;

import com.ibm.wala.dataflow.graph.BasicFramework;
import com.ibm.wala.util.graph.Graph;

/**
 * A graph with its flow functions.
 */
public class FlowProblemImpl<T, V extends FlowInfo<V>> extends BasicFramework<T, V> implements FlowProblem<T, V> {

    public FlowProblemImpl(Graph<T> graph, FlowFunctions<T, V> functions) {
        super(graph, functions);
    }
}
