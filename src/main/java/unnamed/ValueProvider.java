package unnamed;

import com.ibm.wala.dataflow.graph.AbstractMeetOperator;

/**
 * Merges the values that flow into a node (a WALA meet operator).
 */
public abstract class ValueProvider<V extends FlowInfo<V>> extends AbstractMeetOperator<V> {
}
