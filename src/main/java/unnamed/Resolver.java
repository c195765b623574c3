package unnamed;

/**
 * Chooses the method that a call site runs.
 */
public interface Resolver {

    /**
     * @param receiver the class of the receiver; unused for a static call
     * @return the method, or null when there is none
     */
    MethodNode resolve(CallGraphNode node, CallSite site, ClassInfo receiver);

    /**
     * The node of method among the nodes that made the receivers of target's chain of contexts,
     * nearest first; null when there is none. A node made there is reused rather than nested in
     * contexts again.
     */
    static CallGraphNode resolve(MethodNode method, CallingContext target) {
        while (target instanceof Wrapper && ((Wrapper) target).value instanceof NodeWrapper) {
            CallGraphNode maker = ((NodeWrapper) ((Wrapper) target).value).node;
            if (maker.getCaller().equals(method)) {
                return maker;
            }
            target = maker.getTarget();
        }
        return null;
    }
}
