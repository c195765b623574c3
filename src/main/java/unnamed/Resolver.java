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
}
