package unnamed;

import com.ibm.wala.fixpoint.IVariable;

/**
 * A value of the dataflow solver (a WALA fixed point variable).
 */
public interface FlowInfo<V extends FlowInfo<V>> extends IVariable<V> {
}
