/*
 * Compares string keys in three tiers: membership in knownKeys, then presence in indexes, then
 * index value. With knownKeys {a, b, c} and indexes {a: 2, b: 1}, the order is z, b, a, c.
 */
package unnamed;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;

/**
 * Orders keys by mapped index. Unknown keys sort first; keys without an index sort after.
 */
final public class OrderComparator implements Comparator {

    private Set<String> knownKeys;
    private final Map<String, Integer> indexes;

    /**
     * Both collections are held by reference, so later changes to them change the ordering.
     */
    public OrderComparator(Set<String> knownKeys, Map<String, Integer> indexes) {
        this.knownKeys = knownKeys;
        this.indexes = indexes;
    }

    public final int compare(Object o1, Object o2) {
        // Raw Comparator, so a non-String argument throws ClassCastException here.
        String first = (String) o1;
        String second = (String) o2;

        int result;

        if (!knownKeys.contains(first) || !knownKeys.contains(second)) {
            result = Boolean.compare(knownKeys.contains(first), knownKeys.contains(second));
        } else if (!indexes.containsKey(first) || !indexes.containsKey(second)) {
            result = Boolean.compare(indexes.containsKey(second), indexes.containsKey(first));
        } else {
            Integer i1 = indexes.get(first);
            Integer i2 = indexes.get(second);

            // Equal indexes give 0, and a stable sort keeps such keys in input order.
            if (i1 < i2) {
                result = -1;
            } else if (i1.equals(i2)) {
                result = 0;
            } else {
                result = 1;
            }
        }

        return result;
    }
}
