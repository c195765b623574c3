package unnamed;

/**
 * A view of a method's code, made once per code and context.
 */
public class ClassSummary {
    private final CallSiteInfo code;

    public ClassSummary(CallSiteInfo code) {
        this.code = code;
    }
}
