/*
 * Immutable pair of two possibly null strings whose equals and hashCode cover both parts. For
 * example, (null, "a") equals another (null, "a") but not ("a", null).
 */
package unnamed;

import java.util.Objects;

final public class StringPair {

    final String first, second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StringPair that = (StringPair) o;
        if (!Objects.equals(first, that.first) || !Objects.equals(second, that.second)) return false;
        return true;
    }

    public final int hashCode() {
        return Objects.hash(first, second);
    }
}
