package unnamed;

import java.util.Iterator;

/**
 * A node (a method in its context) of a call graph.
 */
public interface CallGraphNode {

    Iterator<CallSite> callSites();

    String getName();

    /**
     * The node's method: its class, signature and source position; null for a node that is not a
     * Java method.
     */
    default MethodInfo getInfo() {
        return null;
    }

    /**
     * The node's method as the analysis caches it; null for a node that has none.
     */
    default MethodNode getMethod() {
        return null;
    }

    /**
     * The context the node's code was built for; null for a node that has none.
     */
    default CallingContext getWrapper() {
        return null;
    }

    /**
     * The context the node's code was built for, as the node factories name it.
     */
    default CallingContext getTarget() {
        return getWrapper();
    }

    /**
     * The node's method, as the node factories name it.
     */
    default MethodNode getCaller() {
        return getMethod();
    }

    /**
     * The node's code; null for a node that has none.
     */
    default MethodCode getCode() {
        return null;
    }

    /**
     * The instructions that define the values of the node's code; null for a node that has none.
     */
    default ValueDefinitions getStatements() {
        return null;
    }

    /**
     * The node's code as the analysis built it, as getCode gives it; null for a node that has none.
     */
    default MethodCode getIR() {
        return getCode();
    }
}
