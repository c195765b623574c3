package unnamed;

/**
 * The context of a call whose receiver is one known abstract value.
 */
public final class Wrapper implements CallingContext {
    public final CallArgument value;

    public Wrapper(CallArgument value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "Wrapper<" + value + ">";
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && value.equals(((Wrapper) o).value);
    }
}
