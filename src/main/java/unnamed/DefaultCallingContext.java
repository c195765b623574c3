package unnamed;

/**
 * The one context of methods whose code does not depend on their caller.
 */
public final class DefaultCallingContext implements CallingContext {
    public static final DefaultCallingContext INSTANCE = new DefaultCallingContext();

    private DefaultCallingContext() {
    }
}
