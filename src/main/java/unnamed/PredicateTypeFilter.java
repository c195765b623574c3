/*
 * InvocationFilter built from a string predicate. A type passes on its own name, or an invocation
 * passes when any of its input data can reach an accepted type by following the state's mappings.
 * Files are tested by file path and other types through nameFunction. The accepts methods test
 * names alone, without state.
 */
package unnamed;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.ar.nodes.LazyARFile;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

public final class PredicateTypeFilter implements InvocationFilter {
    private final Predicate<String> predicate;
    private Function<ARType, String> nameFunction;

    public PredicateTypeFilter(Predicate<String> predicate, Function<ARType, String> nameFunction) {
        this.predicate = predicate;
        this.nameFunction = nameFunction;
    }

    /**
     * Recursive depth-first search. visited guards against cycles among mapped types, but the
     * starting type itself is not added to it.
     */
    private boolean reachesAccepted(TypeAnalysisState s, ARType type, HashSet<ARType> visited,
                                    Predicate<String> predicate) {
        if (type instanceof ARFile ? predicate.test(type.getFilepath()) : predicate.test(nameFunction.apply(type))) {
            return true;
        }
        Set<TypedLiteral> mappings = new HashSet<>();
        ARType current = type;
        // Collects mappings from the type and each parent up to and including the first
        // LazyARFile, or until getParent returns null.
        while (current != null) {
            mappings.addAll(s.getMappings(current));
            if (current instanceof LazyARFile) {
                break;
            }
            current = current.getParent();
        }
        for (TypedLiteral literal : mappings) {
            for (ARType literalType : literal.getTypes()) {
                if (visited.contains(literalType)) {
                    continue;
                }
                visited.add(literalType);
                if (reachesAccepted(s, literalType, visited, predicate)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final boolean filterType(TypeAnalysisState s, ARType type, ARInvocation invocation) {
        // The type itself is tested through nameFunction even when it is an ARFile, unlike the
        // file-path check in reachesAccepted.
        if (predicate.test(nameFunction.apply(type)) || anyInputAccepted(s, invocation, predicate)) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean filterImport(TypeAnalysisState s, Import annotation) {
        if (predicate.test(annotation.getImportedFilepath()) || anyInputAccepted(s, annotation, predicate)) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean acceptsType(ARType type) {
        return predicate.test(nameFunction.apply(type));
    }

    @Override
    public final boolean acceptsImport(Import annotation) {
        return predicate.test(annotation.getImportedFilepath());
    }

    /**
     * Each input gets a fresh visited set, so a type shared by two inputs may be searched twice.
     */
    private boolean anyInputAccepted(TypeAnalysisState s, ARInvocation invocation, Predicate<String> predicate) {
        return invocation.getInDataPorts().stream()
                .map(p -> p.getConnection().getData())
                .flatMap(Collection::stream)
                .anyMatch(i -> reachesAccepted(s, i, new HashSet<ARType>(), predicate));
    }
}
