package unnamed;

import java.util.Objects;

/**
 * An abstract value that stands for one constant object: method is the constant and owner its
 * class.
 */
public class ValueRepresentation<T> implements Representation {
    public final T method;
    public final ClassInfo owner;

    public ValueRepresentation(T method, ClassInfo owner) {
        this.method = method;
        this.owner = owner;
    }

    @Override
    public String toString() {
        return "[" + owner + ":" + method + "]";
    }

    @Override
    public int hashCode() {
        return Objects.hash(method, owner);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.equals(method, ((ValueRepresentation<?>) o).method)
                && Objects.equals(owner, ((ValueRepresentation<?>) o).owner);
    }
}
