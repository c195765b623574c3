package unnamed;

import com.ibm.wala.fixpoint.UnaryOperator;

/**
 * Computes one value of the solver from another (a WALA unary operator).
 */
public abstract class FlowFunction<V extends FlowInfo<V>> extends UnaryOperator<V> {

    /**
     * Sets lhs from rhs.
     *
     * @return 1 if lhs changed, else 0
     */
    public abstract byte flow(V lhs, V rhs);

    @Override
    public final byte evaluate(V lhs, V rhs) {
        return flow(lhs, rhs);
    }
}
