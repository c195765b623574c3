package unnamed;

/**
 * A call: uses the arguments, receiver first, and defines the result (-1 for none) and the
 * exception value.
 */
public class CallStatement extends Statement {
    public final CallSite site;
    public final int exception;

    public CallStatement(int index, int def, int[] args, int exception, CallSite site) {
        super(index, def, args);
        this.exception = exception;
        this.site = site;
    }
}
