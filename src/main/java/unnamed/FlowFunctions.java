package unnamed;

import com.ibm.wala.dataflow.graph.AbstractMeetOperator;
import com.ibm.wala.dataflow.graph.ITransferFunctionProvider;
import com.ibm.wala.fixpoint.UnaryOperator;

/**
 * The functions of a dataflow problem over nodes of type T (a WALA transfer function provider).
 */
public interface FlowFunctions<T, V extends FlowInfo<V>> extends ITransferFunctionProvider<T, V> {

    /**
     * @return true if each node has a flow function
     */
    boolean isForward();

    /**
     * @return true if each edge has a flow function
     */
    boolean isBoundary();

    ValueProvider<V> getNodeProvider();

    FlowFunction<V> getEdgeFlow(T source, T target);

    FlowFunction<V> getNodeFlow(T node);

    @Override
    default UnaryOperator<V> getNodeTransferFunction(T node) {
        return getNodeFlow(node);
    }

    @Override
    default boolean hasNodeTransferFunctions() {
        return isForward();
    }

    @Override
    default UnaryOperator<V> getEdgeTransferFunction(T source, T target) {
        return getEdgeFlow(source, target);
    }

    @Override
    default boolean hasEdgeTransferFunctions() {
        return isBoundary();
    }

    @Override
    default AbstractMeetOperator<V> getMeetOperator() {
        return getNodeProvider();
    }
}
