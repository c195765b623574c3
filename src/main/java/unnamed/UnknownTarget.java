package unnamed;

/**
 * The context of a reflective call whose argument count does not match its target, so the call
 * can only fail.
 */
public final class UnknownTarget implements CallingContext {

    @Override
    public String toString() {
        return "UnknownTarget";
    }
}
