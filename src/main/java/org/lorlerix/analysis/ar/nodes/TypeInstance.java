package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * An object of a type, made at one place (its id).
 */
public class TypeInstance extends ARType {
    private final transient ARType wrapped;
    private final int instanceId;

    public TypeInstance(ARType wrapped, int id) {
        this.wrapped = wrapped;
        this.instanceId = id;
        this.name = wrapped.getName();
        this.parent = wrapped.getParent();
    }

    public ARType getWrapped() {
        return wrapped;
    }

    /**
     * The classes of the instances among the types.
     */
    public static Collection<ARType> getInstancesClasses(Set<ARType> types) {
        Set<ARType> classes = new HashSet<>();
        types.stream().filter(t -> t instanceof TypeInstance).forEach(t -> classes.add(((TypeInstance) t).getWrapped()));
        return classes;
    }

    @Override
    public Set<ARType> getAccessibleTypes(String name) {
        return wrapped.getAccessibleTypes(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TypeInstance && ((TypeInstance) o).wrapped.equals(wrapped) && ((TypeInstance) o).instanceId == instanceId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(wrapped, instanceId);
    }
}
