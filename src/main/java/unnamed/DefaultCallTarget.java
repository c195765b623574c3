package unnamed;

/**
 * The one context of methods whose code does not depend on their caller.
 */
public final class DefaultCallTarget implements CallTarget {
    public static final DefaultCallTarget INSTANCE = new DefaultCallTarget();

    private DefaultCallTarget() {
    }
}
