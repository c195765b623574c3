package unnamed;

import java.util.Objects;

/**
 * The context of a target called from one call site of one node.
 */
public class MissingTarget implements CallingContext {
    final CallGraphNode caller;
    final CallSite site;

    public MissingTarget(CallGraphNode caller, CallSite site) {
        this.caller = caller;
        this.site = site;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        MissingTarget other = (MissingTarget) o;
        return caller.equals(other.caller) && site.equals(other.site);
    }

    @Override
    public int hashCode() {
        return Objects.hash(caller, site);
    }
}
