package unnamed;

import java.util.Iterator;

import com.ibm.wala.util.collections.Iterator2Iterable;

final class Iterables {

    private Iterables() {
    }

    static <T> Iterable<T> of(Iterator<T> iterator) {
        return Iterator2Iterable.make(iterator);
    }
}
