package unnamed;

/**
 * Chooses the calling context of a call's target, and the argument positions that context
 * depends on. Implementations use one of the two pairs of names; each pair calls the other.
 */
public interface TargetSelector {

    default CallingContext selectWithFallback(CallGraphNode caller, CallSite site, MethodNode callee, CallArgument[] args) {
        return resolveInvoke(caller, site, callee, args);
    }

    default NodeSet selectBase(CallGraphNode caller, CallSite site) {
        return getValueFlags(caller, site);
    }

    default CallingContext resolveInvoke(CallGraphNode caller, CallSite site, MethodNode callee, CallArgument[] args) {
        return selectWithFallback(caller, site, callee, args);
    }

    default NodeSet getValueFlags(CallGraphNode caller, CallSite site) {
        return selectBase(caller, site);
    }
}
