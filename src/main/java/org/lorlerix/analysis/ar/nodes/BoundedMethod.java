package org.lorlerix.analysis.ar.nodes;

import java.util.Objects;

/**
 * A method bound to its owner (as a class method is).
 */
public class BoundedMethod extends ARType {
    private final transient ARMethod method;
    private final transient ARType owner;

    public BoundedMethod(ARMethod method, ARType owner) {
        this.method = method;
        this.owner = owner;
        this.name = method.getName();
        this.parent = method.getParent();
    }

    public ARMethod getMethod() {
        return method;
    }

    public ARType getOwner() {
        return owner;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BoundedMethod && ((BoundedMethod) o).method.equals(method) && Objects.equals(((BoundedMethod) o).owner, owner);
    }

    @Override
    public int hashCode() {
        return Objects.hash(method, owner);
    }
}
