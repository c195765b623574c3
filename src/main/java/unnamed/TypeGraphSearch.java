/*
 * Depth-first search from an ARType along getTargets for the first type that rule accepts. It
 * returns the chain from source to that type, or null when none is reachable. Parents are recorded
 * as nodes are pushed, and buildPath follows them back to source.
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
import java.util.stream.Collectors;

import org.lorlerix.analysis.ar.nodes.ARType;

public final class TypeGraphSearch {

    public static List<ARType> findPath(ARType source, FileMatchRule rule) {
        Map parents = new HashMap();
        Stack stack = new Stack();
        Set visited = new HashSet();
        stack.add(source);

        while (!stack.isEmpty()) {
            ARType node = (ARType) stack.pop();
            // source is tested first, so a matching source yields a one-element path.
            if (rule.matches(node)) {
                return buildPath(source, node, parents);
            }

            // Marked visited when popped and before neighbours are filtered, so self-loops are
            // dropped. A node still on the stack can be pushed again, and its parent is
            // overwritten by the later pusher.
            visited.add(node);
            Set neighbours = node.getTargets();
            if (neighbours == null) {
                neighbours = Collections.emptySet();
            } else {
                neighbours = (Set) neighbours.stream().filter(t -> {
                    if (!visited.contains(t)) {
                        return true;
                    } else {
                        return false;
                    }
                }
                ).collect(Collectors.toSet());
            }

            neighbours.forEach((t) -> {
                parents.put(t, node);
            });
            stack.addAll(neighbours);
        }

        return null;
    }

    private static List<ARType> buildPath(ARType source, ARType target, Map<ARType, ARType> parents) {
        List<ARType> path = Lists.newArrayList(new ARType[]{target});
        ARType n = target;

        while (!source.equals(n)) {
            n = parents.get(n);
            // A parent already in the list ends the walk, so a cycle in the parent map stops it.
            // The returned list then does not start at source.
            if (path.contains(n)) {
                break;
            }
            path.add(0, n);
        }
        return path;
    }
}
