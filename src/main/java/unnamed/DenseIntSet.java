package unnamed;

import com.ibm.wala.util.intset.MutableSparseIntSet;

/**
 * A changeable set of ints held as a sorted array (a WALA mutable sparse int set).
 */
public class DenseIntSet extends IntervalSet {

    private static final long serialVersionUID = 1L;

    DenseIntSet(MutableSparseIntSet set) {
        super(set);
    }

    public static DenseIntSet copyOf(NodeSet other) {
        return new DenseIntSet(MutableSparseIntSet.make(of(other)));
    }

    public static DenseIntSet empty() {
        return new DenseIntSet(MutableSparseIntSet.makeEmpty());
    }

    private MutableSparseIntSet members() {
        return (MutableSparseIntSet) set;
    }

    public final boolean add(int i) {
        return members().add(i);
    }

    public final boolean remove(int i) {
        return members().remove(i);
    }

    public final boolean addAll(NodeSet other) {
        return members().addAll(of(other));
    }

    public final boolean addRange(IntervalSet other) {
        return members().addAll(other.set);
    }

    /**
     * Removes the members of other.
     */
    public final void removeAll(SparseIntSet other) {
        members().removeAll(other.bits);
    }

    /**
     * Keeps only the members that are also in other.
     */
    public final void retainAll(NodeSet other) {
        members().intersectWith(of(other));
    }

    /**
     * Adds the members of other that are also members of filter.
     */
    public final boolean replaceRange(IntervalSet other, NodeSet filter) {
        return members().addAllInIntersection(other.set, of(filter));
    }

    /**
     * OFF empties the set; ON fills it from 0 to its largest member.
     */
    @Override
    public final void setFlag(Flag on) {
        int max = isEmpty() ? -1 : max();
        members().clear();
        for (int i = 0; on == Flag.ON && i <= max; i++) {
            add(i);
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
            removeAll(new SparseIntSet(other));
        }
    }
}
