/*
 * Builds a MethodCallGraph by breadth-first exploration from start methods. The start vertices are
 * resolved against the class hierarchy and registered as roots. Each polled vertex then has its
 * call sites read, including the targets of lambda invokedynamic instructions. Each site is
 * resolved to at most five target methods, and a labelled edge is added to each target. Unvisited,
 * non-bootstrap targets that pass edgeFilter are queued. terminationPredicate can stop the build
 * early and return a partial graph. missingTargets and lastReportedSize live on the builder and
 * carry over between calls.
 */
package unnamed;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jgrapht.alg.util.Pair;

import lorlerix.analysis.utils.ViaLogger;

public final class MethodCallGraphBuilder {

	private final static ViaLogger logger = ViaLogger.getInstance();
	private BiPredicate<MethodVertex, MethodNode> edgeFilter;

	public MethodCallGraphBuilder() {
		// The default filter accepts every target, so only bootstrap and visited checks limit
		// exploration.
		this.edgeFilter = (vertex, method) -> true;
	}

	/**
	 * Visited count at the last progress log; it stops the same count from being logged twice.
	 */
	private int lastReportedSize = 0;

	/**
	 * Dotted type names whose class could not be resolved. Later calls on these types get no
	 * targets without repeating the lookup.
	 */
	private Set<String> missingTargets = new HashSet<>();

	/**
	 * Tested before each step. At that point delta.newNodes holds the vertices queued during the
	 * previous step. The default predicate never stops the build.
	 */
	public Predicate<NodeDelta<MethodVertex>> terminationPredicate = delta -> false;

	public final MethodCallGraph buildCallGraph(final Set<MethodVertex> startNodes,
			final ClassHierarchy classHierarchy) {
		final NodeDelta<MethodVertex> delta = new NodeDelta<>();
		// Start nodes whose method is not declared in their resolved class drop out. The roots are
		// new MethodVertex objects, not the ones passed in.
		final Set<Pair<MethodVertex, MethodNode>> methodPairs = startNodes.stream().flatMap(
				s -> ImplementationResolver.pairsForMethod(s, classHierarchy).stream()).collect(Collectors.toSet());
		final Set<MethodVertex> pureVertices =
				methodPairs.stream().map(Pair::getFirst).collect(Collectors.toSet());
		final MethodCallGraph res = new MethodCallGraph(pureVertices);
		for (final Pair<MethodVertex, MethodNode> pair : methodPairs) {
			res.register(pair.getFirst(), pair.getSecond());
		}
		final Queue<MethodVertex> queue = new LinkedList<>(res.roots);
		// Roots are marked visited from the start so they are never queued again.
		final Set<MethodVertex> visited = new HashSet<>(res.roots);
		while (!queue.isEmpty()) {
			if (terminationPredicate.test(delta)) {
				logger.log("Stopping call graph construction due to termination predicate.");
				break;
			} else if (Thread.currentThread().isInterrupted()) {
				logger.log("Stopping due to interrupt.");
				// An interrupt aborts with an exception, whereas the termination predicate returns
				// the partial graph.
				throw new RuntimeException("Java Type Solver was interrupted");
			}
			delta.newNodes.clear();
			lastReportedSize = report(queue, visited, lastReportedSize);
			final MethodVertex methodVertex = queue.poll();
			visited.add(methodVertex);
			for (final CallSite callSite : getCallSites(methodVertex)) {
				methodVertex.callSites.add(callSite);
				final Set<MethodNode> targets;
				final Set<MethodNode> possibleTargets =
						resolveImplementations(callSite, classHierarchy);
				// A call site with more than five possible targets gets no edges at all. For
				// example, an interface call with six implementors is left unlinked.
				if (possibleTargets.size() > 5) {
					logger.debug("Too many (" + possibleTargets.size() + ") targets for callsite " +
							callSite + " type analysis will not explore it and treat this " +
							"callsite as \"missing targets\"");
					targets = new HashSet<>();
				} else {
					targets = possibleTargets;
				}
				for (final MethodNode target : targets) {
					final MethodVertex targetVertex = coerceVertex(res, target);
					registerEdge(callSite, methodVertex, res, targetVertex);
					// Edges are added even to bootstrap targets, but those targets are never
					// explored. The queue check keeps a vertex from being queued twice before it
					// is polled.
					if (!ImplementationResolver.isOfKind(target.getReference(),
							ClassLoaderKind.BOOTSTRAP) && edgeFilter.test(targetVertex, target) &&
							!visited.contains(targetVertex) && !queue.contains(targetVertex)) {
						enqueueTarget(queue, delta, targetVertex);
					}
				}
			}
		}
		return res;
	}

	private void enqueueTarget(final Queue<MethodVertex> queue,
			final NodeDelta<MethodVertex> delta,
			final MethodVertex target) {
		queue.add(target);
		// allNodes keeps growing for the whole build, while newNodes is cleared at the start of
		// each step.
		delta.allNodes.add(target);
		delta.newNodes.add(target);
	}

	private void registerEdge(final CallSite callSite,
			final MethodVertex current,
			final MethodCallGraph res,
			final MethodVertex targetVertex) {
		// DefaultDirectedGraph does not allow parallel edges, so a second call site between the
		// same pair adds no edge. It is still added to the call-site set below.
		res.addEdge(current, targetVertex);
		res.callSites.putIfAbsent(current, new HashMap<>());
		res.callSites.get(current).putIfAbsent(targetVertex, new HashSet<>());
		res.callSites.get(current).get(targetVertex).add(callSite);
	}

	private MethodVertex coerceVertex(final MethodCallGraph res, final MethodNode target) {
		// Reuses the vertex already registered for the method, otherwise registers a new one named
		// after its declaring class and method name.
		return Optional.ofNullable(res.getVertex(target)).orElseGet(() -> {
			final MethodVertex vertex =
					new MethodVertex(new ClassName(
							ImplementationResolver.getQualifiedName(target.getDeclaringClass())),
							target.getName().toString(), target);
			res.register(vertex, target);
			return vertex;
		});
	}

	private Set<MethodNode> resolveImplementations(final CallSite callSite,
			final ClassHierarchy classHierarchy) {
		final CallReference reference = callSite.reference;
		final String typeName;
		Set<MethodNode> possibleTargets;
		// Turns the internal name into a dotted name, for example "Lp/q/C" into "p.q.C". A cached
		// missing type yields no targets, for static calls too.
		if (missingTargets
				.contains(typeName = reference.getClassRef().internalName.toString().substring(1)
						.replace('/', '.'))) {
			possibleTargets = new HashSet<>();
		} else {
			String methodName = null;
			if (callSite.isStatic()) {
				MethodNode targetMethod = null;
				// A static call resolves to at most one method, via lookupMethod.
				possibleTargets =
						(targetMethod = classHierarchy.lookupMethod(callSite.reference)) == null ?
								Collections.emptySet() : Collections.singleton(targetMethod);
			} else {
				if ((possibleTargets = ImplementationResolver.findImplementors(typeName,
						methodName = reference.name.toString(), classHierarchy)) == null) {
					// Null from findImplementors means the class is unknown, so the type is cached
					// as missing. An empty result is not cached.
					possibleTargets = new HashSet<>();
					missingTargets.add(typeName);
					logger.log(String.format("Missing target: " +
							"failed to find any implementors for %s::%s ", typeName, methodName));
				}
			}
		}
		return possibleTargets;
	}

	private static int report(final Queue<MethodVertex> queue,
			final Set<MethodVertex> visited,
			final int lastReportedSize) {
		int reported = lastReportedSize;
		// Logs when the visited count is a multiple of 500 and has changed since the last log.
		// Reaching 1000 logs once, even across several steps at 1000.
		if (visited.size() % 500 == 0 && visited.size() != lastReportedSize) {
			reported = visited.size();
			logger.log(String.format("visited %s methods so far. queue size: %s", visited.size(),
					queue.size()));
		}
		return reported;
	}

	private Collection<CallSite> getCallSites(final MethodVertex methodVertex) {
		final MethodNode method = methodVertex.method;
		final Collection<CallSite> callSites;
		try {
			// Fails with ClassCastException for a method that is not a ClassFileMethod; only
			// CallSiteException is caught.
			callSites = Sets.newHashSet(((ClassFileMethod) method).getCallSites());
			final ClassFileMethod classFileMethod = (ClassFileMethod) method;
			// Adds a static call site for each method that a lambda's invokedynamic instruction may
			// dispatch to.
			callSites.addAll(getDynamicInstructions(classFileMethod).stream()
					.map(di -> resolveDynamicTargets(classFileMethod, di))
					.flatMap(Collection::stream)
					.map(StaticCallSite::new)
					.collect(Collectors.toSet()));
			return callSites;
		} catch (final CallSiteException e) {
			logger.error(String.format("Failed getting callsites for %s", methodVertex));
			return Collections.emptySet();
		}
	}

	private static Set<MethodNode> resolveDynamicTargets(final ClassFileMethod method,
			final InvokeDynamicInstruction di) {
		final Set<MethodNode> resolved;
		try {
			// The declaring class must be a LambdaMethodRef. Bootstrap argument 1 is used as a
			// constant-pool index for the name and descriptor of the dispatch method.
			final ConstantPool constantPool = ((LambdaMethodRef) method.getDeclaringClass()).getBootstrapInfo().pool;
			final int dispatchMethodIndex = di.getBootstrap().getArgument(1);
			final String methodName = constantPool.getNameAt(dispatchMethodIndex);
			final String descriptor = constantPool.getDescriptorAt(dispatchMethodIndex);
			// Finds the class named by the descriptor in the same loader and keeps its methods
			// with that name. Finding none throws.
			if ((resolved =
					method.hierarchy
							.findClass(TypeDescriptor.ofDescriptor(method.getDeclaringClass().getClassLoader().getReference(),
									"L" + descriptor))
							.getMethods().stream()
							.filter(candidate -> candidate.getName().toString().equals(methodName))
							.collect(Collectors.toSet())).isEmpty())
				throw new RuntimeException(
						"Can't approximate targets for dynamic invocation " + di);
		} catch (final BytecodeException e1) {
			throw new RuntimeException(
					"Failed resolving dynamically wrapped method for instruction " + di, e1);
		}
		return resolved;
	}

	private static List<InvokeDynamicInstruction> getDynamicInstructions(final ClassFileMethod method) {
		final List<InvokeDynamicInstruction> res = new LinkedList<>();
		try {
			// Only invokedynamic instructions whose bootstrap is a lambda are collected. A read
			// failure is rethrown unchecked.
			for (final Instruction i : method.getInstructions())
				if (i instanceof InvokeDynamicInstruction && ((InvokeDynamicInstruction) i).getBootstrap().isLambda())
					res.add((InvokeDynamicInstruction) i);
		} catch (final BytecodeException e) {
			throw new RuntimeException("Failed reading class-file for method " + method, e);
		}
		return res;
	}

	public static boolean isBootstrapReference(final CallReference reference) {
		return ImplementationResolver.isOfKind(reference, ClassLoaderKind.BOOTSTRAP);
	}
}
