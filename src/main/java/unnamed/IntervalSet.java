package unnamed;

import com.ibm.wala.util.intset.MutableSparseIntSet;

/**
 * A set of ints held as a sorted array (a WALA sparse int set); this class never changes it.
 */
public class IntervalSet implements NodeSet {

    private static final long serialVersionUID = 1L;

    final com.ibm.wala.util.intset.SparseIntSet set;

    public IntervalSet(NodeSet other) {
        this(new com.ibm.wala.util.intset.SparseIntSet(of(other)));
    }

    IntervalSet(com.ibm.wala.util.intset.SparseIntSet set) {
        this.set = set;
    }

    /**
     * The members of any set as a WALA int set; the sets of this package give their own.
     */
    static com.ibm.wala.util.intset.IntSet of(NodeSet other) {
        if (other == null) {
            throw new IllegalArgumentException("set is null");
        }
        if (other instanceof IntervalSet) {
            return ((IntervalSet) other).set;
        }
        if (other instanceof SparseIntSet) {
            return ((SparseIntSet) other).bits;
        }
        MutableSparseIntSet members = MutableSparseIntSet.makeEmpty();
        other.forEach(members::add);
        return members;
    }

    @Override
    public final boolean contains(int i) {
        return set.contains(i);
    }

    @Override
    public final NodeSet union(NodeSet other) {
        DenseIntSet result = DenseIntSet.copyOf(this);
        result.addAll(other);
        return result;
    }

    @Override
    public final NodeSet intersect(NodeSet other) {
        DenseIntSet result = DenseIntSet.copyOf(this);
        result.retainAll(other);
        return result;
    }

    @Override
    public final boolean isEmpty() {
        return set.isEmpty();
    }

    @Override
    public final int size() {
        return set.size();
    }

    @Override
    public final int max() {
        return set.max();
    }

    @Override
    public final IntIterator iterator() {
        return IntIterator.of(set.intIterator());
    }

    @Override
    public final boolean sameAs(NodeSet other) {
        return set.sameValue(of(other));
    }

    @Override
    public final void forEach(IntProcedure procedure) {
        set.foreach(procedure);
    }

    @Override
    public final void forEachOf(NodeSet excluded, IntProcedure procedure) {
        set.foreachExcluding(of(excluded), procedure);
    }

    @Override
    public final boolean hasBit(int i) {
        return contains(i);
    }

    @Override
    public final int cardinality() {
        return size();
    }

    @Override
    public final Bounds getBounds() {
        return new Bounds(set.elementAt(0), set.max());
    }

    /**
     * This set never changes; a {@link DenseIntSet} does.
     */
    @Override
    public void setFlag(Flag on) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addAll(NodeSet other, Flag flag) {
        throw new UnsupportedOperationException();
    }

    /**
     * @return One more than the largest member, as a sorted array has no bitfield
     */
    @Override
    public final int getLength() {
        return isEmpty() ? 0 : max() + 1;
    }

    @Override
    public final boolean contains(NodeSet other) {
        return of(other).isSubset(set);
    }

    @Override
    public String toString() {
        return set.toString();
    }
}
