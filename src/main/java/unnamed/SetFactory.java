package unnamed;

import com.ibm.wala.util.intset.MutableSparseIntSetFactory;

/**
 * Makes {@link DenseIntSet}s (a WALA mutable sparse int set factory).
 */
public class SetFactory {

    private static final MutableSparseIntSetFactory FACTORY = new MutableSparseIntSetFactory();

    public SetFactory() {
    }

    public static DenseIntSet fromSparse(SparseIntSet set) {
        return new DenseIntSet(FACTORY.makeCopy(set.bits));
    }

    public static DenseIntSet fromArray(int[] values) {
        return new DenseIntSet(FACTORY.make(values));
    }
}
