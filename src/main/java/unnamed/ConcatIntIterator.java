package unnamed;

import com.ibm.wala.util.collections.CompoundIntIterator;

/**
 * Iterates the members of first, then those of second.
 */
public class ConcatIntIterator extends CompoundIntIterator implements IntIterator {

    public ConcatIntIterator(IntIterator first, IntIterator second) {
        super(first, second);
    }
}
