package unnamed;

import java.io.Serializable;

public interface NodeSet extends Serializable {
    /**
     * Tests whether index i is a member.
     */
    boolean hasBit(int i);

    /**
     * Tests whether i is a member.
     */
    boolean contains(int i);

    /**
     * Creates the union of two bit mapped sets.
     * <p>
     * A new set is created and the values are inserted and returned.
     * The users is responsible for operations management and storage.
     *
     * @param other other set
     * @return union of this set and the other set
     */
    NodeSet union(NodeSet other);

    /**
     * Creates the intersection of two bit mapped sets.
     * <p>
     * A new set is created and the values are inserted and returned.
     * The users is responsible for operations management and storage.
     *
     * @param other other set
     * @return intersection of this set and the other set
     */
    NodeSet intersect(NodeSet other);

    /**
     * @return True the set is empty
     */
    boolean isEmpty();

    /**
     * Counts the number of members in the set
     *
     * @return The number of members in the set
     */
    int cardinality();

    /**
     * Same as {@link #cardinality()}.
     */
    int size();

    /**
     * Returns the minimum and maximum indexes that are members of the set
     *
     * @return The minimum and maximum indexes
     */
    Bounds getBounds();

    /**
     * Set all bits in this set to the parameter value
     *
     * @param on     The value to set
     */
    void setFlag(Flag on);

    /**
     * Adds the members of other to this set in place, unlike union, which returns a new set.
     */
    void addAll(NodeSet other, Flag flag);
    /**
     * @return The length of the underlining int[] of the bitfield
     */
    int getLength();

    /**
     * @param other The second bitset
     * @return True if all bits of the other bitset is also in this set
     */
    boolean contains(NodeSet other);

    /**
     * @return The largest member
     */
    int max();

    IntIterator iterator();

    /**
     * @return True if both sets hold the same members
     */
    boolean sameAs(NodeSet other);

    void forEach(IntProcedure procedure);

    /**
     * Calls the procedure for each member of this set that is not a member of excluded.
     */
    void forEachOf(NodeSet excluded, IntProcedure procedure);
}
