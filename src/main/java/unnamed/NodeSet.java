package unnamed;

import java.io.Serializable;

public interface NodeSet extends Serializable {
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
    int size();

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
