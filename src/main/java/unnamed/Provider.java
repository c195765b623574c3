package unnamed;

/**
 * The summary of a called method, made from its reference instead of read from its class: the
 * instructions its code is taken to have.
 */
public abstract class Provider {
    protected static final ReturnInstruction[] noInstructions = new ReturnInstruction[0];
    protected final CallReference reference;
    /**
     * The call is dispatched on a receiver, which then counts as a parameter.
     */
    protected boolean exact;

    protected Provider(CallReference reference) {
        this.reference = reference;
    }

    /**
     * The number of the method's parameters, the receiver included.
     */
    public int getParameterCount() {
        return reference.reference.getNumberOfParameters() + (exact ? 1 : 0);
    }

    public abstract ReturnInstruction[] getInstructions();
}
