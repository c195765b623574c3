package unnamed;

import com.ibm.wala.util.intset.BitVectorIntSet;
import com.ibm.wala.util.intset.MutableSparseIntSet;

/**
 * A changeable set of ints held as a bit vector (a WALA bit vector int set).
 */
public class SparseIntSet implements IntSet {

    private static final long serialVersionUID = 1L;

    final BitVectorIntSet bits;

    public SparseIntSet() {
        this(new BitVectorIntSet());
    }

    public SparseIntSet(NodeSet other) {
        this(new BitVectorIntSet(IntervalSet.of(other)));
    }

    SparseIntSet(BitVectorIntSet bits) {
        this.bits = bits;
    }

    @Override
    public final boolean contains(int i) {
        return bits.contains(i);
    }

    @Override
    public final NodeSet union(NodeSet other) {
        SparseIntSet result = new SparseIntSet(this);
        result.addAll(other);
        return result;
    }

    @Override
    public final NodeSet intersect(NodeSet other) {
        return new SparseIntSet(bits.intersection(IntervalSet.of(other)));
    }

    @Override
    public final boolean isEmpty() {
        return bits.isEmpty();
    }

    @Override
    public final int size() {
        return bits.size();
    }

    @Override
    public final int max() {
        return bits.max();
    }

    @Override
    public final IntIterator iterator() {
        return IntIterator.of(bits.intIterator());
    }

    @Override
    public final boolean sameAs(NodeSet other) {
        return bits.sameValue(IntervalSet.of(other));
    }

    @Override
    public final void forEach(IntProcedure procedure) {
        bits.foreach(procedure);
    }

    @Override
    public final void forEachOf(NodeSet excluded, IntProcedure procedure) {
        bits.foreachExcluding(IntervalSet.of(excluded), procedure);
    }

    @Override
    public final void assign(NodeSet other) {
        bits.copySet(IntervalSet.of(other));
    }

    @Override
    public final boolean addAll(NodeSet other) {
        return bits.addAll(IntervalSet.of(other));
    }

    @Override
    public final boolean add(int i) {
        return bits.add(i);
    }

    @Override
    public final boolean remove(int i) {
        return bits.remove(i);
    }

    @Override
    public final void retainAll(NodeSet other) {
        bits.intersectWith(IntervalSet.of(other));
    }

    @Override
    public final boolean replace(NodeSet other, NodeSet filter) {
        return bits.addAllInIntersection(IntervalSet.of(other), IntervalSet.of(filter));
    }

    /**
     * Removes the members of other.
     */
    public final boolean removeAll(NodeSet other) {
        return bits.removeAll(other instanceof SparseIntSet ? ((SparseIntSet) other).bits
                : new BitVectorIntSet(IntervalSet.of(other)));
    }

    public final boolean isSubsetOf(SparseIntSet other) {
        return bits.isSubset(other.bits);
    }

    /**
     * Adds the members of other without telling whether any was new.
     */
    public final void merge(DenseIntSet other) {
        bits.addAllOblivious(other.set);
    }

    public final DenseIntSet toDense() {
        return new DenseIntSet(MutableSparseIntSet.make(bits));
    }

    @Override
    public final Bounds getBounds() {
        return new Bounds(bits.getBitVector().nextSetBit(0), bits.max());
    }

    /**
     * OFF empties the set; ON fills it from 0 to its largest member.
     */
    @Override
    public final void setFlag(Flag on) {
        int max = bits.max();
        bits.clear();
        for (int i = 0; on == Flag.ON && i <= max; i++) {
            bits.add(i);
        }
    }

    /**
     * ON adds the members of other, OFF removes them.
     */
    @Override
    public final void addAll(NodeSet other, Flag flag) {
        if (flag == Flag.ON) {
            addAll(other);
        } else {
            removeAll(other);
        }
    }

    @Override
    public final int getLength() {
        return bits.getBitVector().length();
    }

    @Override
    public final boolean contains(NodeSet other) {
        return IntervalSet.of(other).isSubset(bits);
    }

    @Override
    public String toString() {
        return bits.toString();
    }
}
