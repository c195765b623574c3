package unnamed;

/**
 * The iterator of an empty set.
 */
public final class EmptyIntIterator {

    private EmptyIntIterator() {
    }

    public static IntIterator get() {
        return IntIterator.of(com.ibm.wala.util.collections.EmptyIntIterator.instance());
    }
}
