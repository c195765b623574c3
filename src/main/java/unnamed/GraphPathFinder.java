/*
 * The target test is goalTest when set and equals otherwise. A candidate path is returned only if
 * edgeFilter, when set, accepts at least one window of three consecutive nodes along it.
 * pathBuilder then turns the node list into steps. The three public hooks may be replaced after
 * construction and are read on each search. The parent map and visited set live for a single call.
 */
package unnamed;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Depth-first search over a NeighbourGraph that records each node's parent so a path can be rebuilt from
 * target back to source.
 */
final public class GraphPathFinder<T> {

    public Function<List<T>, List<PathStep<T>>> pathBuilder;
    public TriPredicate<T, T, T> edgeFilter;
    public BiPredicate<T, T> goalTest;
    private NeighbourGraph<T> graph;

    public GraphPathFinder(NeighbourGraph<T> graph) {
        // The default builds one single-value PathStep per node, so each step's second stays null.
        this.pathBuilder = nodes -> nodes.stream().map(PathStep::new).collect(Collectors.toList());
        this.graph = graph;
    }

    public final List<PathStep<T>> findPath(T source, T target) {
        Map map = new HashMap();
        Stack stack = new Stack();
        stack.add(source);
        Set visited = new HashSet();

        while (!stack.isEmpty()) {
            Object current = stack.pop();
            // A goalTest may accept a node other than target; the returned path then ends at that
            // node.
            boolean isTarget = goalTest != null ? goalTest.test((T) current, target) : current.equals(target);
            // A matching node whose path fails the check is not returned but expanded like any
            // other, so the search may reach it again by another route.
            if (isTarget && isPathValid(source, (T) current, map)) {
                return buildPath(source, (T) current, map);
            }

            Set neighbours = graph.getNeighbours((T) current);
            if (neighbours == null) {
                neighbours = Collections.emptySet();
            } else {
                neighbours = (Set) neighbours.stream().filter(r -> {
                            // Expanded nodes and self-loops are dropped. Nodes still waiting on
                            // the stack are kept, so they can be pushed again, and their parent
                            // becomes the last node that pushed them.
                            if (!visited.contains(r) && !current.equals(r)) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                ).collect(Collectors.toSet());
            }

            neighbours.forEach((r) -> {
                map.put(r, current);
            });
            stack.addAll(neighbours);
            visited.add(current);
        }

        return null;
    }

    /**
     * Walks parents from target toward source with a window where n1 is parent of n2 and n2 is
     * parent of n3. It accepts once edgeFilter passes on any window and rejects if source is met
     * first. For path s, a, t the only window tested is (s, a, t). A direct edge s to t, or a
     * target equal to source, is rejected whenever a filter is set.
     */
    private boolean isPathValid(T source, T target, Map<T, T> paths) {
        if (edgeFilter != null) {
            T n3 = null;
            T n2 = null;
            T n1 = target;

            do {
                if (source.equals(n1)) {
                    return false;
                }

                n3 = n2;
                n2 = n1;
                n1 = paths.get(n1);
            } while (n2 == null || n3 == null || !edgeFilter.test(n1, n2, n3));

            return true;
        } else {
            return true;
        }
    }

    private List<PathStep<T>> buildPath(T source, T target, Map<T, T> parentMap) {
        List<T> path = Lists.newArrayList(target);
        T next = target;

        // Prepends parents until source is reached, giving source-first order. Every node on the
        // chain must have a parent entry.
        while (!source.equals(next)) {
            next = parentMap.get(next);
            path.add(0, next);
        }

        return pathBuilder.apply(path);
    }
}
