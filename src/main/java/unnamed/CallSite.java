package unnamed;

/**
 * A call in the body of a call-graph node; name is the called target.
 */
public abstract class CallSite {
    public String name;
}
