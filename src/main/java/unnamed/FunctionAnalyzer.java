package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.Transformer;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.ARTypeEntry;
import org.lorlerix.analysis.ar.nodes.BoundedMethod;
import org.lorlerix.analysis.ar.nodes.InDataPort;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.TypeInstance;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * Runs the type analysis: the nodes of a type in order, each through the transformer the engine
 * makes for it, from the state it is entered with. At a call, each function, bound method or class
 * (its __init__, or what the engine names callable) the target may hold is run with the
 * arguments bound to its parameters, and the call gives out what it returns (a class: an instance
 * of it). States are numbered; a node entered again with the same state is not run again. Nodes
 * the fallback accepts are passed over.
 */
public class FunctionAnalyzer {
    private static final int MAX_CALL_DEPTH = 20;

    private final Consumer<String> logger;
    private final TypeAnalysisContext context;
    private final Predicate<AnalysisNode> fallback;
    private final StateIdTable ids = new StateIdTable();
    public final StateTable table = new StateTable(ids);
    private final AnalysisListener listener = new NoOpAnalysisListener();

    public FunctionAnalyzer(Consumer<String> logger, TypeAnalysisContext context, Predicate<AnalysisNode> fallback) {
        this.logger = logger;
        this.context = context;
        this.fallback = fallback;
    }

    public void analyze(Set<? extends AnalysisNode> entries, Map<ARFile, TypeAnalysisState> fileStates) {
        for (AnalysisNode entry : entries) {
            ARType type = ((ARTypeEntry) entry).getType();
            AnalysisState state = fileStates.containsKey(type) ? fileStates.get(type) : context.initialState();
            listener.onEntry(new ValuePair<>(entry.getId(), state));
            AnalysisState end = run(type, state, 0);
            if (type instanceof ARFile) {
                fileStates.put((ARFile) type, (TypeAnalysisState) end);
            }
        }
        listener.onComplete();
    }

    /**
     * The state after the type's nodes, run from the given one.
     */
    @SuppressWarnings("unchecked")
    private AnalysisState run(ARType type, AnalysisState in, int depth) {
        AnalysisState state = in;
        for (org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode node : type.getCfg()) {
            if (fallback != null && fallback.test(node)) {
                continue;
            }
            ValuePair<AnalysisNode, Integer> key = new ValuePair<>(node, ids.getOrAssignId(state));
            Integer known = table.entries.get(key);
            if (known != null && !(node instanceof MethodInvocation)) {
                state = ids.getState(known);
                continue;
            }
            AnalysisState after;
            try {
                after = ((Transformer<AnalysisState>) context.createTransformer(node)).apply(state);
                if (node instanceof MethodInvocation && depth < MAX_CALL_DEPTH) {
                    after = invoke((MethodInvocation) node, (TypeAnalysisState) after, depth);
                }
            } catch (RuntimeException e) {
                logger.accept("Type analysis failed at " + node + " of " + type.getFilepath() + ": " + e);
                after = state;
            }
            table.entries.put(key, ids.getOrAssignId(after));
            listener.onTransition(node, state, after, depth);
            state = after;
        }
        return state;
    }

    private TypeAnalysisState invoke(MethodInvocation node, TypeAnalysisState state, int depth) {
        List<InDataPort> ports = node.getInDataPorts();
        if (ports.isEmpty() || ports.get(0).getConnection().getData() == null) {
            node.setOutDataPortsValues(new HashSet<>());
            return state;
        }
        List<Set<ARType>> arguments = new ArrayList<>();
        for (InDataPort port : ports.subList(1, ports.size())) {
            arguments.add(port.getConnection().getData() == null ? new HashSet<>() : port.getConnection().getData());
        }
        Set<ARType> returned = new HashSet<>();
        TypeAnalysisState result = state;
        for (ARType receiver : new HashSet<>(ports.get(0).getConnection().getData())) {
            Set<ARType> callables = new HashSet<>(context.getCallables(receiver));
            if (receiver instanceof ARMethod || receiver instanceof BoundedMethod) {
                callables.add(receiver);
            } else if (receiver instanceof ARClass) {
                returned.add(new TypeInstance(receiver, node.getId()));
                ARType init = receiver.getAccessibleType("__init__");
                if (init instanceof ARMethod) {
                    callables.add(new BoundedMethod((ARMethod) init, new TypeInstance(receiver, node.getId())));
                }
            }
            for (ARType callable : callables) {
                if (!context.canInvoke(result, node, callable)) {
                    continue;
                }
                ARMethod method = callable instanceof BoundedMethod ? ((BoundedMethod) callable).getMethod() : callable instanceof ARMethod ? (ARMethod) callable : null;
                if (method == null) {
                    continue;
                }
                List<Set<ARType>> bound = new ArrayList<>(arguments);
                if (callable instanceof BoundedMethod && !method.getParameters().isEmpty()) {
                    // the owner is the first parameter (self or cls)
                    Set<ARType> owner = new HashSet<>();
                    owner.add(((BoundedMethod) callable).getOwner());
                    bound.add(0, owner);
                }
                TypeAnalysisState call = result.clone();
                for (ParameterBinding binding : context.mapArguments(method, node, bound)) {
                    call.addMapping(binding.type, binding.name, binding.types);
                }
                if (method.isConstructor()) {
                    context.mapReturnType(call, method);
                }
                TypeAnalysisState end = (TypeAnalysisState) run(method, call, depth + 1);
                returned.addAll(end.getMapping(method, method.getOutData().get(0).getName()));
                result = end;
            }
        }
        node.setOutDataPortsValues(returned);
        return result;
    }
}
