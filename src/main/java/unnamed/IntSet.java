package unnamed;

/**
 * A {@link NodeSet} that can be changed in place.
 */
public interface IntSet extends NodeSet {

    /**
     * Makes this set hold exactly the members of other.
     */
    void assign(NodeSet other);

    /**
     * @return True if a member was added
     */
    boolean addAll(NodeSet other);

    boolean add(int i);

    boolean remove(int i);

    /**
     * Keeps only the members that are also in other.
     */
    void retainAll(NodeSet other);

    /**
     * Adds the members of other that are also members of filter.
     *
     * @return True if a member was added
     */
    boolean replace(NodeSet other, NodeSet filter);

    @Override
    default boolean hasBit(int i) {
        return contains(i);
    }

    @Override
    default int cardinality() {
        return size();
    }
}
