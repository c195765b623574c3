package org.lorlerix.analysis.types.analysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.ar.nodes.ARType;

import unnamed.TypedLiteral;

/**
 * The types each name may hold, by scope: (scope, name) -> types.
 */
public final class TypeAnalysisState implements AnalysisState {
    private final Map<ARType, Map<String, Set<ARType>>> mappings = new HashMap<>();

    public static TypeAnalysisState empty() {
        return new TypeAnalysisState();
    }

    @Override
    public TypeAnalysisState clone() {
        TypeAnalysisState copy = new TypeAnalysisState();
        mappings.forEach((scope, names) -> names.forEach((name, types) -> copy.addMapping(scope, name, types)));
        return copy;
    }

    @Override
    public void join(AnalysisState other) {
        ((TypeAnalysisState) other).mappings.forEach((scope, names) -> names.forEach((name, types) -> addMapping(scope, name, types)));
    }

    /**
     * Adds the types to those the name already holds in the scope.
     */
    public void addMapping(ARType scope, String name, Set<ARType> types) {
        Set<ARType> known = mappings.computeIfAbsent(scope, s -> new HashMap<>()).computeIfAbsent(name, n -> new HashSet<>());
        if (types != null) {
            known.addAll(types);
        }
    }

    /**
     * The types of the name in this very scope; empty when it has none.
     */
    public Set<ARType> getMapping(ARType scope, String name) {
        Map<String, Set<ARType>> names = mappings.get(scope);
        Set<ARType> types = names == null ? null : names.get(name);
        return types == null ? new HashSet<>() : types;
    }

    /**
     * The types of the name in the scope or, when it has none there, in the nearest enclosing
     * scope that has some. A new set.
     */
    public Set<ARType> resolveMapping(ARType scope, String name) {
        for (ARType current = scope; current != null; current = current.getParent()) {
            Set<ARType> types = getMapping(current, name);
            if (!types.isEmpty()) {
                return new HashSet<>(types);
            }
        }
        return new HashSet<>();
    }

    public Collection<TypedLiteral> getMappings(ARType scope) {
        Collection<TypedLiteral> result = new ArrayList<>();
        Map<String, Set<ARType>> names = mappings.get(scope);
        if (names != null) {
            names.forEach((name, types) -> result.add(new TypedLiteral(name, types)));
        }
        return result;
    }

    /**
     * All types any name of the scopes holds. A new set.
     */
    public Set<ARType> getTypesMappedFrom(Set<ARType> scopes) {
        Set<ARType> result = new HashSet<>();
        for (ARType scope : scopes) {
            Map<String, Set<ARType>> names = mappings.get(scope);
            if (names != null) {
                names.values().forEach(result::addAll);
            }
        }
        return result;
    }

    public void keepOnlyMappings(Set<ARType> scopes) {
        mappings.keySet().retainAll(scopes);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof TypeAnalysisState && mappings.equals(((TypeAnalysisState) o).mappings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mappings);
    }
}
