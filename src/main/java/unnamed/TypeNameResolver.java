package unnamed;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.DataFlowConnection;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.OutDataPort;
import org.lorlerix.analysis.ar.nodes.TypeIdentifier;
import org.lorlerix.analysis.ar.nodes.TypeInstance;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * Type-analysis visitor that resolves names through declaring scopes, superclasses, enclosing
 * scopes and finally file-level types; matches every type.
 */
public final class TypeNameResolver extends DataFlowVisitor {
    public TypeNameResolver(Set<ARFile> files, InvocationFilter filter, String superName, TypeAnalysisContext ctx) {
        super(files, filter, superName, ctx);
    }

    /**
     * A TypeInstance is replaced by its wrapped type so class and file checks see the underlying
     * node.
     */
    private static ARType unwrap(ARType arType) {
        return arType instanceof TypeInstance ? ((TypeInstance) arType).getWrapped() : arType;
    }

    @Override
    final boolean matches(ARType type) {
        return true;
    }

    @Override
    public final Consumer<TypeAnalysisState> handleClass(ARClass arClass, Void arg) {
        return state -> {

        };
    }

    @Override
    protected final Set<ARType> lookupOrDeclare(Assignment assignment, String name, TypeAnalysisState state) {
        return resolveScope(name, assignment.getParent(), true, state);
    }

    /**
     * In an instance method, a hit on the enclosing class for a non-static name is replaced by the
     * types mapped to "this", so members resolve on the runtime instance types.
     */
    private static void expandInstanceParent(Set<ARType> set, String name, TypeAnalysisState state, ARType scope) {
        if (scope.isInstanceMethod()) {
            ARClass parent = (ARClass) scope.getParent();
            if (set.contains(parent)) {
                if (!parent.isStaticField(name)) {
                    Set<ARType> parentTypes = state.getMapping(scope, "this");
                    set.remove(parent);
                    set.addAll(parentTypes);
                }
            }
        }
    }

    /**
     * Enclosing non-class scopes are tried first; only when none declares the name does the
     * breadth-first superclass search run. When inferring, every found scope records the name.
     */
    private static Set<ARType> resolveScope(String name, ARType sourceScope, boolean inferring, TypeAnalysisState state) {
        Set<ARType> scopes;
        if ((scopes = findDeclaringScopes(name, sourceScope, inferring)).isEmpty()) {
            scopes = searchSuperScopes(name, sourceScope, inferring);
        }

        if (inferring) {
            scopes.forEach((o) -> o.addNameToScope(name));
        }

        expandInstanceParent(scopes, name, state, sourceScope);
        return scopes;
    }

    private static Set<ARType> findDeclaringScopes(String name, ARType scope, boolean inferring) {
        Set<ARType> set = new HashSet<>();

        // Stops at the first scope that matches, at a class boundary (after unwrapping) or at the
        // root, so the nearest declaring scope wins.
        while (set.isEmpty() && scope != null && !(unwrap(scope) instanceof ARClass)) {
            if (scope.containsVariableDeclaration(name)) {
                set.add(scope);
            }

            // Nested types count as declarations only on lookups, not while inferring assignments.
            if (!inferring) {
                if (scope.getDirectSubtypes().stream().anyMatch((obs) -> obs.getName().equals(name))) {
                    set.add(scope);
                }
            }

            scope = scope.getParent();
        }
        return set;
    }

    /**
     * Returns every scope reached that declares the name, not just the nearest; the set of visited
     * scopes keeps cyclic superclass graphs from looping.
     */
    private static Set<ARType> searchSuperScopes(String name, ARType sourceScope, boolean inferring) {
        Queue<ARType> queue = Lists.newLinkedList();
        Set<ARType> set = new HashSet<>();
        Set<ARType> newItems = new HashSet<>();

        queue.add(sourceScope);
        set.add(sourceScope);

        // Breadth-first walk over superclasses and enclosing scopes
        while (!queue.isEmpty()) {
            ARType scope;
            if ((scope = queue.poll()).containsVariableDeclaration(name)) {
                newItems.add(scope);
            }

            if (!inferring) {
                if (scope.getDirectSubtypes()
                        .stream()
                        .anyMatch(o -> o.getName().equals(name))) {
                    newItems.add(scope);
                }
            }

            ARType unwrapped;
            if ((unwrapped = unwrap(scope)) instanceof ARClass) {
                ((ARClass) unwrapped).getProcessedSuperclasses()
                        .stream()
                        .filter(o -> !queue.contains(o))
                        .filter(o -> !set.contains(o))
                        .peek(set::add)
                        .forEach(queue::add);
            }

            // Files are the top of the parent chain, so their parent is never queued.
            if (!(unwrapped instanceof ARFile)) {
                ARType parent = unwrapped.getParent();
                if (!set.contains(parent)) {
                    set.add(parent);
                    queue.add(parent);
                }
            }
        }
        return newItems;
    }

    @Override
    protected final Set<ARType> lookupMemberTypes(TypeAnalysisState state, ARType type, String name) {
        Set<ARType> set = new HashSet<>(type.getAccessibleTypes(name));

        for (ARType candidate : resolveScope(name, type, false, state)) {
            set.addAll(state.getMapping(candidate, name));
            set.addAll(candidate.getAccessibleTypes(name));
        }

        // Dynamic objects may resolve members through TryInvokeMember / TryInvoke
        if (extendsDynamicObject(type)) {
            Set<ARType> dynamicTypes = new HashSet<>();
            Set<ARType> memberInvokers = this.resolveNamed("TryInvokeMember", type, type.getARFile(), state);
            Set<ARType> invokers = this.resolveNamed("TryInvoke", type, type.getARFile(), state);
            dynamicTypes.addAll(memberInvokers);
            dynamicTypes.addAll(invokers);
            // Null entries from the dynamic handler lookups are dropped.
            set.addAll(dynamicTypes.stream().filter(Objects::nonNull).collect(Collectors.toSet()));
        }
        return set;
    }

    @Override
    protected final Set<ARType> resolveIdentifierTypes(Identifier identifier, TypeAnalysisState state) {
        return this.resolveNamed(identifier.getName(), identifier.getParent(), identifier.getARFile(), state);
    }

    /**
     * Falls back to a file-wide search by name only when no scope produced any type.
     */
    private Set<ARType> resolveNamed(String name, ARType scope, ARFile file, TypeAnalysisState state) {
        Set<ARType> scopes = resolveScope(name, scope, false, state);
        Set<ARType> set = new HashSet<>();
        Iterator<ARType> iterator = scopes.iterator();

        while (iterator.hasNext()) {
            ARType candidate;
            set.addAll(state.resolveMapping(candidate = iterator.next(), name));
            set.addAll(this.findSubtypesNamed(candidate, name, new HashSet<>()));
        }

        if (set.isEmpty()) {
            set = findTypesByName(file, name);
        }

        return set;
    }

    /**
     * Looks for nested types named like this in the scope; if none, recurses into non-interface
     * superclasses only, each once, so a cyclic superclass graph ends.
     */
    private Set<ARType> findSubtypesNamed(ARType scope, String name, Set<ARType> visited) {
        Set<ARType> set;
        if ((set = scope.getDirectSubtypes(name)).isEmpty()) {
            set = concreteSuperclassesOf(scope).stream().filter(visited::add).map(superclass -> this.findSubtypesNamed(superclass, name, visited)).flatMap(Collection::stream).collect(Collectors.toSet());
        }
        return set;
    }

    private static Set<ARClass> concreteSuperclassesOf(ARType type) {
        return type instanceof ARClass ? filterConcreteSuperclasses((ARClass) type) : Collections.emptySet();
    }

    private static Set<ARClass> filterConcreteSuperclasses(ARClass scope) {
        return scope.getProcessedSuperclasses().stream().filter(arc -> !arc.isInterface()).collect(Collectors.toSet());
    }

    /**
     * Descends only into classes whose name is a prefix of the wanted name, e.g. "A" is expanded
     * when seeking "A.B"; non-class nodes are discarded.
     */
    private static Set<ARType> findTypesByName(ARFile file, String name) {
        Set<ARType> set = new HashSet<>();
        Queue<ARType> queue = new LinkedList<>(file.getDirectSubtypes());

        while (!queue.isEmpty()) {
            ARType poll;
            if ((poll = queue.poll()) instanceof ARClass) {
                if (poll.getName().equals(name)) {
                    set.add(poll);
                } else if (name.startsWith(poll.getName())) {
                    queue.addAll(poll.getDirectSubtypes());
                }
            }
        }
        return set;
    }

    @Override
    protected final void addNameMapping(TypeAnalysisState state, Set<ARType> types, ARType scope, String name) {
        // The mapping is stored only when some scope declares or accepts the name.
        if (!resolveScope(name, scope, true, state).isEmpty()) {
            state.addMapping(scope, name, types);
        }

        if (scope instanceof ARClass) {
            ARClass classScope = (ARClass) scope;
            this.extendsDynamicObject(classScope);
        }
    }

    private boolean extendsDynamicObject(ARType type) {
        if (type instanceof ARClass) {
            LinkedList<AbstractRepresentationNode> superclasses = new LinkedList<>();
            this.collectSuperExpressions((ARClass) type, superclasses, new HashSet<>());
            return superclasses.stream().anyMatch(this::isDynamicObject);
        } else {
            return false;
        }
    }

    /**
     * Gathers superclass expressions from the whole processed superclass chain, depth-first; each
     * class once, so a cyclic superclass graph ends.
     */
    private void collectSuperExpressions(ARClass type, List<AbstractRepresentationNode> results, Set<ARClass> visited) {
        if (!visited.add(type)) return;
        results.addAll(type.getSuperClassExpressions().stream().collect(Collectors.toList()));
        type.getProcessedSuperclasses().forEach(arClass -> this.collectSuperExpressions(arClass, results, visited));
    }

    private boolean isDynamicObject(AbstractRepresentationNode node) {
        return node instanceof Identifier && ((Identifier) node).getName().equals("System.Dynamic.DynamicObject");
    }

    @Override
    public final Object visit(TypeIdentifier typeIdentifier, Object o) {
        return (Consumer<TypeAnalysisState>) s -> {
            ARType type;
            // When the registry has no type for the identifier, its output connections are left
            // unchanged.
            if ((type = TypeRegistry.findType(typeIdentifier.getPath(), typeIdentifier.getName())) != null) {
                Set<ARType> referencers = Sets.newHashSet(type);

                Iterator<OutDataPort> itr = typeIdentifier.getOutDataPorts().iterator();
                while (itr.hasNext()) {
                    for (DataFlowConnection dataFlowConnection : itr.next().getConnections()) {
                        // Every connection of every out port receives the same single-element set.
                        dataFlowConnection.setData(referencers);
                    }
                }
            }
        };
    }

    @Override
    public final Object visit(ARClass arClass, Object o) {
        return (Consumer<TypeAnalysisState>) state -> {

        };
    }
}
