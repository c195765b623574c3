package unnamed;

/**
 * Shared calling contexts.
 */
public final class CallingContexts {
    /**
     * The context that holds nothing.
     */
    public static final CallingContext EMPTY = DefaultCallingContext.INSTANCE;

    private CallingContexts() {
    }
}
