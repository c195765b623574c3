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

    public OrderComparator(Set<String> knownKeys, Map<String, Integer> indexes) {
        this.knownKeys = knownKeys;
        this.indexes = indexes;
    }

    public final int compare(Object o1, Object o2) {
        String at = (String) o1;
        String key = (String) o2;
        String key1 = at;
        OrderComparator comparator = this;

        int result;

        if (!comparator.knownKeys.contains(key1) || !comparator.knownKeys.contains(key)) {
            result = Boolean.compare(comparator.knownKeys.contains(key1), comparator.knownKeys.contains(key));
        } else if (!comparator.indexes.containsKey(key1) || !comparator.indexes.containsKey(key)) {
            result = Boolean.compare(comparator.indexes.containsKey(key), comparator.indexes.containsKey(key1));
        } else {
            Integer i1 = comparator.indexes.get(key1);
            Integer i2 = comparator.indexes.get(key);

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
