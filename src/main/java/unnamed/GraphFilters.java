/*
 * Filters dependency graphs and wraps call-target selection. reachableNames runs a depth-first
 * traversal with a TraversalVisitor and collects the keys of every node on a path to a matching
 * node. As an instance, GraphFilters decorates another TargetSelector: it passes selectBase
 * straight through and turns selectWithFallback results into missing or resolved targets.
 */
package unnamed;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.jgrapht.Graph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.traverse.DepthFirstIterator;

public final class GraphFilters implements TargetSelector {

    public static Set<String> reachableNames(final Collection<DependencyNode> roots,
            final Graph<DependencyNode, DefaultEdge> graph,
            final Predicate<DependencyNode> matcher) {
        final HashSet<String> matchingPaths = new HashSet<>();
        final DepthFirstIterator<DependencyNode, DefaultEdge> itr =
                new DepthFirstIterator<>(graph, roots);
        // The matcher also accepts any node whose key is already collected. Once a node has joined
        // a reported path, later paths that reach it are reported as well.
        itr.addTraversalListener(new TraversalVisitor(matcher.or(n -> matchingPaths.contains(n.getKey())),
                (n, m) -> {
                    matchingPaths.add(n.getKey());
                    matchingPaths.add(m.getKey());
                }, graph));
        while (itr.hasNext()) {
            itr.next();
        }
        return matchingPaths;
    }

    private final TargetSelector delegate;

    public GraphFilters(final TargetSelector baseSelector) {
        if (baseSelector == null) {
            throw new IllegalArgumentException("null baseSelector");
        }
        this.delegate = baseSelector;
    }

    @Override
    public final CallingContext selectWithFallback(final CallGraphNode fromNode,
            final CallSite site,
            final MethodNode declaredTarget,
            final CallArgument[] args) {
        CallingContext found;
        // The delegate must not return null, because equals is called on its result. An EMPTY
        // context becomes a MissingTarget; any other context is wrapped in a ResolvedTarget
        // together with the node and site.
        return (found = delegate.selectWithFallback(fromNode, site, declaredTarget, args))
                .equals(CallingContexts.EMPTY) ? new MissingTarget(fromNode, site)
                        : new ResolvedTarget(fromNode, site, found);
    }

    @Override
    public final NodeSet selectBase(final CallGraphNode fromNode, final CallSite site) {
        return delegate.selectBase(fromNode, site);
    }
}
