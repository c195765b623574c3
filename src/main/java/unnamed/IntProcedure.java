package unnamed;

import com.ibm.wala.util.intset.IntSetAction;

/**
 * Called with each member of a {@link NodeSet}.
 */
@FunctionalInterface
public interface IntProcedure extends IntSetAction {
}
