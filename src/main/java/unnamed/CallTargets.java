package unnamed;

/**
 * Shared calling contexts.
 */
public final class CallTargets {
    /**
     * The context that holds nothing.
     */
    public static final CallTarget EMPTY = DefaultCallTarget.INSTANCE;

    private CallTargets() {
    }
}
