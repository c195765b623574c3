/*
 * Wraps one path node as first, with an optional second that only the two-argument constructor
 * sets. toString shows first alone.
 */
package unnamed;

public class PathStep<T> {

    public T first;
    protected T second;

    public PathStep(T value) {
        first = value;
    }

    public PathStep(T first, T second) {
        this.first = first;
        this.second = second;
    }

    public final T getSecond() {
        return second;
    }

    public String toString() {
        return first.toString();
    }
}
