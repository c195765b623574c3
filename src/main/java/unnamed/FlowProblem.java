package unnamed;

import com.ibm.wala.dataflow.graph.IKilldallFramework;

/**
 * A dataflow problem: a graph and its flow functions (a WALA Killdall framework).
 */
public interface FlowProblem<T, V extends FlowInfo<V>> extends IKilldallFramework<T, V> {
}
