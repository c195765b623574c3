/*
 * Propagates sets of analysis types through an abstract representation tree. Each visit returns a
 * deferred effect on a TypeAnalysisState instead of acting at once, and the caller applies that
 * effect. Effects read the type sets carried on incoming data-port connections and record scope,
 * name and types mappings in the state, or write results onto outgoing connections. Assignments,
 * returns and imports write mappings; identifiers and member expressions read them back. The
 * class, invocation and member-assignment handlers may also materialise lazy files when the import
 * filter accepts them. Subclasses supply matches, which decides which enclosing scopes offer
 * direct subtypes during identifier lookup.
 */
package unnamed;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.ARVisitor;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.BoundedMethod;
import org.lorlerix.analysis.ar.nodes.DataFlowConnection;
import org.lorlerix.analysis.ar.nodes.DefaultAssignment;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.ImportAllReceiver;
import org.lorlerix.analysis.ar.nodes.InDataPort;
import org.lorlerix.analysis.ar.nodes.LazyARFile;
import org.lorlerix.analysis.ar.nodes.LazyType;
import org.lorlerix.analysis.ar.nodes.Literal;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.OutDataPort;
import org.lorlerix.analysis.ar.nodes.RefType;
import org.lorlerix.analysis.ar.nodes.Return;
import org.lorlerix.analysis.ar.nodes.ReturnFile;
import org.lorlerix.analysis.ar.nodes.TypeInstance;
import org.lorlerix.analysis.ar.nodes.UnpackArgument;
import org.lorlerix.analysis.ar.nodes.VariableName;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

abstract class DataFlowVisitor extends ARVisitor {
    /**
     * Every known file; identifier resolution adds each file's accessible types for the name,
     * whatever scope the identifier sits in.
     */
    private final Set<ARFile> arFiles;
    protected final TypeAnalysisContext analysisContext;
    /**
     * Swaps each ready LazyARFile for its wrapped type and keeps unready lazy files and other
     * types as they are, e.g. {ready L wrapping F, X} becomes {F, X}; collecting into a set merges
     * a wrapped type already present.
     */
    private static  Set<ARType> unwrapReadyFiles(Set<ARType> in) {
        return in.stream()
                .map(t -> {
                            if (t instanceof LazyARFile && ((LazyARFile) t).isReady())
                                return ((LazyARFile) t).getWrapped();
                            return t;
                        }
                )
                .collect(Collectors.toSet());
    }

    /**
     * Shared effect for node kinds with no dedicated handler.
     */
    private final Consumer<TypeAnalysisState> noOpEffect = e -> {
    };
    /**
     * Identifier name that, when invoked inside a class, yields that class's processed
     * superclasses.
     */
    private final String superName;
    /**
     * Decides through filterType and acceptsType whether lazy files are created.
     */
    private final InvocationFilter importChecker;

    public DataFlowVisitor(Set<ARFile> arFiles, InvocationFilter importChecker, String superName, TypeAnalysisContext analysisContext) {
        this.analysisContext = analysisContext;
        this.arFiles = arFiles;
        this.importChecker = importChecker;
        this.superName = superName;
    }

    public Consumer<TypeAnalysisState> handleAssignment(Assignment node, Void context) {
        return state -> {
            // Merge RHS
            List<InDataPort> RHSs = node.getInDataPorts();
            // With one in-port it carries the RHS; with two, port 0 holds the LHS object (as
            // assignToMember reads it) and port 1 the RHS.
            Set<ARType> RHSTypes = RHSs.get(0).getConnection().getData();
            if (RHSs.size() == 2) {
                RHSTypes = RHSs.get(1).getConnection().getData();
            }
            // A connection with no data yet counts as no types, so the steps below work on an
            // empty set.
            if (RHSTypes == null) {
                RHSTypes = new HashSet<>();
            }
            Set<ARType> resolvedTypes = RHSTypes;
            if (node.getRhs() instanceof MemberExpression) {
                MemberExpression memberExpr = (MemberExpression) node.getRhs();
                AbstractRepresentationNode obj = memberExpr.getObject();
                // Bind class methods to their owner unless the object names a type accessible from the parent
                if (!(memberExpr.getObject() instanceof Identifier) || !(obj instanceof Identifier)
                        || node.getParent().getAccessibleType(((Identifier) obj).getName()) == null) {
                    // Reached unless the object is an Identifier that the parent resolves to an
                    // accessible type; e.g. for a.f where getAccessibleType("a") is null, a class
                    // method f becomes a BoundedMethod owned by its parent, while for T.f with T
                    // accessible it stays unbound.
                    Set<ARType> bounded = new HashSet<>();
                    RHSTypes.forEach(t -> {
                        if ((t instanceof ARMethod) && ((ARMethod) t).isClassMethod()) {
                            bounded.add(new BoundedMethod((ARMethod) t, t.getParent()));
                        } else {
                            bounded.add(t);
                        }
                    });
                    resolvedTypes = bounded;
                }
            }

            // Consider LHS
            AbstractRepresentationNode lhs = node.getLhs();
            if (lhs instanceof Identifier) {
                String name = ((Identifier) lhs).getName();

                // resolvedTypes may be reassigned above, so the lambda needs this effectively
                // final copy.
                Set<ARType> finalResolvedTypes = resolvedTypes;
                // Every scope returned receives the same name-to-types mapping.
                lookupOrDeclare(node, name, state.clone())
                        .forEach(t -> state.addMapping(t, name, finalResolvedTypes));
            } else if (lhs instanceof MemberExpression) {
                assignToMember(node, state, resolvedTypes);
            } else {
                // Thrown when the effect is applied, not when the visitor builds it.
                throw new RuntimeException("Assignment lhs is of unsupported type [" + lhs.getClass() + "]");
            }
        };
    }

    /**
     * With nothing to assign, no mapping is written and no file is created.
     */
    private void assignToMember(Assignment node, TypeAnalysisState state, Set<ARType> resolvedTypes) {
        if (resolvedTypes.isEmpty())
            return;

        // Port 0 holds the types of the object being assigned into; checked only when assertions
        // are enabled.
        assert node.getInDataPorts().size() == 2;
        Set<ARType> lhsTypes = node.getInDataPorts().get(0).getConnection().getData();
        Set<LazyARFile> importedTypes = lazyFilesOf(resolvedTypes);
        Set<LazyARFile> thisTypes = lazyFilesOf(lhsTypes);

        boolean isImport = importedTypes.stream().anyMatch(f -> importChecker.filterType(state, f, f.getImportNode()));
        // The LHS lazy files are created only if some RHS lazy file passes filterType against its
        // import node, or some non-lazy RHS type's file is accepted by acceptsType.
        if (!thisTypes.isEmpty()) {
            if (isImport || resolvedTypes.stream()
                    .anyMatch(x -> (!(x instanceof LazyARFile) && importChecker.acceptsType(x.getARFile())))) {
                createFiles(thisTypes);
            }
        }

        MemberExpression lhs = (MemberExpression) node.getLhs();
        for (ARType t : lhsTypes) {
            if (t instanceof RefType) {
                assignThroughReference(state, resolvedTypes, t, lhs.getMember());
            } else {
                // Unready lazy files get no mapping in this pass.
                if (t instanceof LazyARFile && !((LazyARFile) t).isReady()) {
                    continue;
                }
                ARType unwrappedType = t;
                // E.g. obj.count = v with obj an instance of C: if C has a static field count the
                // mapping goes on C, shared by all instances, otherwise on obj's own TypeInstance.
                if (t instanceof TypeInstance) {
                    TypeInstance ti = (TypeInstance) t;
                    ARType w = ti.getWrapped();
                    if (w.isStaticField(lhs.getMember())) {
                        unwrappedType = w;
                    }
                }
                addNameMapping(state, resolvedTypes, unwrappedType, lhs.getMember());
            }
        }
    }

    /**
     * Resolves a reference type and maps the member of every
     * non-reference type it refers to onto resolvedTypes.
     */
    private void assignThroughReference(TypeAnalysisState state, Set<ARType> resolvedTypes, ARType t, String member) {
        // Resolve reference
        MemberExpression memberExpression = ((RefType) t).getOriginalMemberExpression();
        // Builds the member expression's effect and applies it at once, so its first out port
        // holds types from the current state.
        memberExpression.accept(this, null).accept(state);
        Set<ARType> dataRef = memberExpression.getOutDataPorts().get(0).getConnections().stream()
                .map(DataFlowConnection::getData)
                .flatMap(Set::stream)
                .collect(Collectors.toSet());
        // Add RHS to LHS set
        for (ARType refType : dataRef) {
            // Nested references are skipped, not followed, so resolution goes only one level deep.
            if (refType instanceof RefType)
                continue;
            refType.addNameToScope(member);
            state.addMapping(refType, member, resolvedTypes);
        }
    }

    /**
     * Registers the member in the type's scope before mapping it; overridable hook for member
     * writes on non-reference types.
     */
    protected void addNameMapping(TypeAnalysisState state, Set<ARType> resolvedTypes, ARType refType, String member) {
        refType.addNameToScope(member);
        state.addMapping(refType, member, resolvedTypes);
    }

    /**
     * Keeps only the LazyARFile elements; the result is empty when none are present.
     */
    private static Set<LazyARFile> lazyFilesOf(Set<ARType> lhsTypes) {
        Set<LazyARFile> thisTypes = new HashSet<>();
        for (ARType arType : lhsTypes) {
            if (arType instanceof LazyARFile)
                thisTypes.add((LazyARFile) arType);
        }
        return thisTypes;
    }

    public Consumer<TypeAnalysisState> handleDefaultAssignment(DefaultAssignment node, Void context) {
        return state -> {
            ARType parent = node.getParent();
            AbstractRepresentationNode lhs = node.getLhs();
            if (lhs instanceof Identifier) {
                String name = ((Identifier) lhs).getName();
                // The check looks only at the immediate parent, while the assignment may write
                // into an outer declaring scope found by lookupOrDeclare; an existing mapping
                // there does not stop the default.
                if (state.getMapping(parent, name).isEmpty()) {
                    handleAssignment(node, context).accept(state);
                }
            } else {
                // Any other LHS kind fails when the effect is applied.
                throw new RuntimeException("Default assignments with LHS that are not Identifier are not supported");
            }
        };
    }

    /**
     * Uses the nearest scope that already declares the name; if none does, declares it in the
     * assignment's parent. The state argument is unused here and is left for overrides.
     */
    protected Set<ARType> lookupOrDeclare(Assignment node, String name, TypeAnalysisState state) {
        ARType maybeVar = DependencyPaths.findDeclaringScope(node.getParent(), name);
        if (maybeVar == null) {
            maybeVar = node.getParent();
            maybeVar.addNameToScope(name);
        }
        return Sets.newHashSet(maybeVar);
    }

    public Consumer<TypeAnalysisState> handleNode(AbstractRepresentationNode node, Void context) {
        return noOpEffect;
    }


    public Consumer<TypeAnalysisState> handleMemberExpression(MemberExpression node, Void context) {
        return state -> {

            // Merge all incoming types
            Set<ARType> inputTypes = node.getInDataPorts().stream()
                    .map(p -> p.getConnection().getData())
                    .flatMap(Set::stream)
                    .collect(Collectors.toSet());

            // Add the wrapped types of TypeInstance inputs
            Set<ARType> wrappedInOrig = inputTypes.stream()
                    .filter(t -> t instanceof TypeInstance)
                    .map(t -> ((TypeInstance) t).getWrapped())
                    .collect(Collectors.toSet());
            // An instance's wrapped type is looked up too, so members recorded on the class are
            // found when the member is read through an instance.
            inputTypes.addAll(wrappedInOrig);

            String memberName = node.getMember();

            Set<ARType> resolvedTypes = new HashSet<>();
            //  For each input..
            for (ARType argType : inputTypes) {

                // If target is a lazy type then t.member is an unresolved reference
                if (argType instanceof LazyType && !((LazyType) argType).isReady()) {
                    // The unready lazy type itself is passed on as a placeholder for the
                    // unresolved member.
                    resolvedTypes.add(argType);
                    continue;
                }

                // Lookup all known mappings for target type and member
                Set<ARType> knownTypes = lookupMemberTypes(state, argType, memberName);
                resolvedTypes.addAll(unwrapReadyFiles(knownTypes));
            }
            // The same result goes to every connection of every out port.
            setOutputData(node, resolvedTypes);
        };
    }

    /**
     * Unions the state mappings for memberName on argType and, for a class, on its processed
     * superclass hierarchy, then adds argType's accessible types of that name; e.g. with B extends
     * A and m mapped on A, looking up m on B finds A's mapping.
     */
    protected Set<ARType> lookupMemberTypes(TypeAnalysisState state, ARType argType, String memberName) {
        Set<ARType> resolvedTypes = new HashSet<>();
        // Lookup all known mappings for target type and member
        Set<ARType> knownTypes = Sets.newHashSet(argType);
        if (argType instanceof ARClass) {
            knownTypes.addAll(((ARClass) argType).getProcessedSuperclassHierarchy());
        }

        resolvedTypes.addAll(
                knownTypes.stream()
                        .flatMap(t -> state.getMapping(t, memberName).stream())
                        .collect(Collectors.toSet())
        );
        // Collect all known members with the memberName argument
        resolvedTypes.addAll(argType.getAccessibleTypes(memberName));
        return resolvedTypes;
    }

    public Consumer<TypeAnalysisState> handleIdentifier(Identifier node, Void context) {
        return state -> {
            // Identifiers with no out ports leave nothing to fill, so their effect does nothing.
            if (node.getOutDataPorts() != null && !node.getOutDataPorts().isEmpty()) {
                node.setOutDataPortsValues(resolveIdentifierTypes(node, state));
            }
        };
    }

    /**
     * Starts from the state's resolveMapping for the name in the identifier's scope, then walks
     * outward through enclosing scopes until some subtype is found or the scopes run out, and
     * finally adds every known file's accessible types of that name before unwrapping ready lazy
     * files.
     */
    protected Set<ARType> resolveIdentifierTypes(Identifier identifier, TypeAnalysisState state) {
        Set<ARType> resolvedTypes;
        resolvedTypes = state.resolveMapping(identifier.getParent(), identifier.getName());
        Set<ARType> subTypes = new HashSet<>();

        ARType parent = identifier.getParent();

        while (isUnresolved(subTypes, parent)) {
            if (matches(parent)) {
                // Replacing the set loses nothing, because the loop body runs only while it is
                // empty.
                subTypes =
                        parent.getDirectSubtypes().stream()
                                .filter(t -> t.getName().equals(identifier.getName()))
                                .collect(Collectors.toSet());
            }
            if (parent instanceof ARClass && isUnresolved(subTypes, parent)) {
                // Still empty at a class scope: union what each processed superclass exposes under
                // the name.
                subTypes.addAll(((ARClass) parent).getProcessedSuperclasses().stream()
                        .map((ARClass arc) -> arc.getAccessibleTypes(identifier.getName()))
                        .reduce(new HashSet<>(), Sets::union)
                );
            }
            // A null parent ends the walk through isUnresolved.
            parent = parent.getParent();
        }
        resolvedTypes.addAll(subTypes);


        // Also add the matching types accessible from every known file
        for (ARFile arFile : arFiles) {
            Set<ARType> fileTypes = arFile.getAccessibleTypes(identifier.getName());
            if (!fileTypes.isEmpty()) {
                resolvedTypes.addAll(fileTypes);
            }
        }
        return unwrapReadyFiles(resolvedTypes);
    }

    /**
     * True while nothing has been found and a scope remains to search.
     */
    private static boolean isUnresolved(Set<ARType> found, ARType scope) {
        if ((found == null || found.isEmpty()) && scope != null)
            return true;
        return false;
    }

    /**
     * Chooses the scopes whose direct subtypes named like the identifier count as matches.
     */
    abstract boolean matches(ARType t);

    public Consumer<TypeAnalysisState> handleLiteral(Literal node, Void context) {
        // Literals add no mapping and set no port data here.
        return (state) -> {
        };
    }


    public Consumer<TypeAnalysisState> handleReturn(Return node, Void context) {
        return state -> {
            List<InDataPort> returnValues = node.getInDataPorts();
            List<VariableName> nodeValues = node.getParent().getOutData();

            // A bare return has no ports; otherwise the i-th value pairs with the parent's i-th
            // output name.
            assert (returnValues.size() == 0) || (returnValues.size() == nodeValues.size());

            for (int i = 0; i < returnValues.size(); i++) {
                // E.g. a return of (a, b) in a method whose outputs are named r0 and r1 maps r0 to
                // a's types and r1 to b's types on the method.
                state.addMapping(
                        node.getParent(),
                        nodeValues.get(i).getName(),
                        returnValues.get(i).getConnection().getData()
                );
            }
        };
    }


    public Consumer<TypeAnalysisState> handleReturnFile(ReturnFile node, Void context) {
        return state -> {
            // The node must sit directly in a file; any other parent causes a ClassCastException.
            ARFile arFile = (ARFile) node.getParent();
            // Each output name of the file maps to the file itself.
            arFile.getOutData()
                    .forEach(
                            n -> state.addMapping(
                                    arFile,
                                    n.getName(),
                                    Collections.singleton(arFile)
                            )
                    );
        };
    }

    public Consumer<TypeAnalysisState> handleImportAll(ImportAllReceiver node, Void context) {
        return state -> {
            assert (node.getInDataPorts().size() == 1);

            Set<ARType> importTypes = node.getInDataPorts().get(0).getConnection().getData();
            // At most one imported type is expected; no type means nothing to import yet.
            assert importTypes.size() <= 1;
            if (importTypes.size() == 0)
                return;
            ARType type = importTypes.iterator().next();
            assert type instanceof ARFile;

            ARFile file = node.getARFile();
            // Widens the importing file's accessible types, then copies every mapping of the
            // imported file under the same label, e.g. x to {T} there becomes x to {T} here.
            file.expandAccessibleTypes((ARFile) type);

            state.getMappings(type)
                    .forEach(
                            mapping -> state.addMapping(
                                    file,
                                    mapping.label,
                                    mapping.getTypes()
                            )
                    );

        };
    }


    public Consumer<TypeAnalysisState> handleClass(ARClass node, Void context) {
        return state -> {
            // Each in-port is one superclass reference; only ARClass types become superclasses.
            for (InDataPort superRef : node.getInDataPorts()) {
                Set<ARClass> superClasses = superRef.getConnection().getData().stream()
                        .filter(t -> t instanceof ARClass)
                        .map(t -> (ARClass) t)
                        .collect(Collectors.toSet());

                Set<LazyARFile> lazyFiles = lazyFilesIn(superRef.getConnection().getData());
                // Lazy files among the references are created but are not added as superclasses in
                // this pass.
                createFiles(lazyFiles);

                node.expandSuperclasses(superClasses);
            }
        };
    }


    public Consumer<TypeAnalysisState> handleUnpack(UnpackArgument node, Void context) {
        return state -> {
            Set<ARType> unpackedArguments = new HashSet<>();
            node.getInDataPorts().forEach(f -> {
                f.getConnection().getData().forEach(t -> {
                    // Only TypeInstances whose name is exactly "WSCollection" contribute their
                    // "items" mapping; the output is set even when it stays empty.
                    if (t instanceof TypeInstance && t.getName().equals("WSCollection")) {
                        unpackedArguments.addAll(state.getMapping(t, "items"));
                    }
                });
            });
            node.setOutDataPortsValues(unpackedArguments);
        };
    }

    public Consumer<TypeAnalysisState> handleInvocation(MethodInvocation node, Void context) {
        return state -> {
            // Port 0 carries the evaluated receiver.
            InDataPort evaluatedReceiver = node.getInDataPorts().get(0);
            Set<ARType> resolvedReceivers = evaluatedReceiver.getConnection().getData();

            Set<LazyARFile> createdFiles = lazyFilesIn(resolvedReceivers);

            // Create the lazy receiver files when the filter accepts any of them
            if (createdFiles.stream().anyMatch(f -> importChecker.filterType(state, f, node)))
                createFiles(createdFiles);
            // if the super name is invoked inside a class, propagate class supertypes to output port
            if (enclosingClass(node) != null && node.getTarget() instanceof Identifier) {
                Identifier target = (Identifier) node.getTarget();
                // Only then is the output set; other invocations leave their out ports unchanged
                // here.
                if (superName.equals(target.getName())) {
                    setOutputData(node, Sets.newHashSet(enclosingClass(node).getProcessedSuperclasses()));
                }
            }
        };
    }

    private static Set<LazyARFile> lazyFilesIn(Set<ARType> resolvedReceivers) {
        return resolvedReceivers.stream()
                .filter(f -> f instanceof LazyARFile)
                .map(f -> (LazyARFile) f)
                .collect(Collectors.toSet());
    }

    /**
     * Nodes whose out ports have no connections are left unchanged.
     */
    private static void setOutputData(AbstractRepresentationNode node, Set<ARType> data) {
        node.getOutDataPorts().forEach((OutDataPort outDataPort) -> {
            outDataPort.getConnections().forEach(con -> con.setData(data));
        });
    }

    /**
     * Starts at the parent, so a class node is never its own enclosing class; returns null at the
     * root.
     */
    private static ARClass enclosingClass(AbstractRepresentationNode node) {
        while (node.getParent() != null) {
            if (node.getParent() instanceof ARClass) {
                return (ARClass) node.getParent();
            }
            node = node.getParent();
        }
        return null;
    }

    /**
     * Iterates a HashSet, so files are created in no fixed order.
     */
    private static void createFiles(Set<LazyARFile> createdFiles) {
        createdFiles.forEach(LazyARFile::createArFile);
    }


    /**
     * Each visit only builds the effect; nothing changes until the caller applies it. Void has no
     * instances, so any non-null context throws ClassCastException at the cast.
     */
    @Override
    public Object visit(AbstractRepresentationNode node, Object context) {
        return handleNode(node, (Void) context);
    }

    @Override
    public Object visit(UnpackArgument node, Object context) {
        return handleUnpack(node, (Void) context);
    }

    @Override
    public Object visit(ImportAllReceiver node, Object context) {
        return handleImportAll(node, (Void) context);
    }

    @Override
    public Object visit(ReturnFile node, Object context) {
        return handleReturnFile(node, (Void) context);
    }

    @Override
    public Object visit(MemberExpression node, Object context) {
        return handleMemberExpression(node, (Void) context);
    }

    @Override
    public Object visit(Return node, Object context) {
        return handleReturn(node, (Void) context);
    }

    @Override
    public Object visit(Literal node, Object context) {
        return handleLiteral(node, (Void) context);
    }

    @Override
    public Object visit(Identifier node, Object context) {
        return handleIdentifier(node, (Void) context);
    }

    @Override
    public Object visit(MethodInvocation node, Object context) {
        return handleInvocation(node, (Void) context);
    }

    /**
     * A DefaultAssignment is also an Assignment (it is passed to handleAssignment), and this
     * overload applies the only-if-unmapped rule.
     */
    @Override
    public Object visit(DefaultAssignment node, Object context) {
        return handleDefaultAssignment(node, (Void) context);
    }

    @Override
    public Object visit(Assignment node, Object context) {
        return handleAssignment(node, (Void) context);
    }

    /**
     * The class effect handles only its superclass references; members are handled by their own
     * visits.
     */
    @Override
    public Object visit(ARClass node, Object context) {
        return handleClass(node, (Void) context);
    }
}
