package unnamed;

import java.util.IdentityHashMap;
import java.util.Map;

import com.ibm.wala.util.intset.BitVectorIntSet;
import com.ibm.wala.util.intset.BitVectorRepository;

/**
 * Keeps shared bit vector sets (a WALA bit vector repository), so that large sets with the same
 * members can share one part.
 */
public final class SparseCompressor {

    private static final Map<BitVectorIntSet, SparseIntSet> SHARED = new IdentityHashMap<>();

    private SparseCompressor() {
    }

    /**
     * @return a shared subset of set, the same object for the same shared members; it must not
     *         be changed
     */
    public static synchronized SparseIntSet compress(SparseIntSet set) {
        return SHARED.computeIfAbsent(BitVectorRepository.findOrCreateSharedSubset(set.bits),
                bits -> new SparseIntSet(bits));
    }
}
