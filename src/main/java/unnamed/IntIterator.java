package unnamed;

/**
 * Iterates the members of a {@link NodeSet}; a WALA int iterator.
 */
public interface IntIterator extends com.ibm.wala.util.intset.IntIterator {

    static IntIterator of(final com.ibm.wala.util.intset.IntIterator iterator) {
        return new IntIterator() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public int next() {
                return iterator.next();
            }
        };
    }
}
