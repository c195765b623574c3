package unnamed;

/**
 * Makes {@link IntSet}s.
 */
public interface IntSetFactoryInterface {

    IntSet fromArray(int[] values);

    IntSet newEmpty();

    IntSet copyOf(NodeSet that);
}
