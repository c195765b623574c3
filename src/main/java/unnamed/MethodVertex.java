package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A method as a vertex of a call graph built from the class hierarchy: its class, its name, and
 * the call sites found in its code. Two vertices of the same method are equal.
 */
public final class MethodVertex implements CallGraphNode {
    public final ClassName className;
    public final String name;
    public final MethodNode method;
    public final Collection<CallSite> callSites = new ArrayList<>();

    public MethodVertex(ClassName className, String name, MethodNode method) {
        this.className = className;
        this.name = name;
        this.method = method;
    }

    public MethodVertex(ClassName className, MethodNode method) {
        this(className, method.getName().toString(), method);
    }

    public ClassName getClassName() {
        return className;
    }

    @Override
    public MethodNode getMethod() {
        return method;
    }

    @Override
    public Iterator<CallSite> callSites() {
        return callSites.iterator();
    }

    /**
     * "a.b.C.m".
     */
    @Override
    public String getName() {
        return className.name + "." + name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MethodVertex && method.equals(((MethodVertex) other).method);
    }

    @Override
    public int hashCode() {
        return method.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
