package unnamed;

import java.util.Objects;

/**
 * The context of a target called from one call site of one node, joined with the context the
 * base selector chose.
 */
public final class ResolvedTarget extends MissingTarget {
    final CallingContext base;

    public ResolvedTarget(CallGraphNode caller, CallSite site, CallingContext base) {
        super(caller, site);
        this.base = base;
    }

    @Override
    public TypeValue resolve(TypeKey key) {
        return base.resolve(key);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && base.equals(((ResolvedTarget) o).base);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), base);
    }
}
