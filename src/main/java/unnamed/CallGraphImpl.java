package unnamed;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.ibm.wala.classLoader.CallSiteReference;
import com.ibm.wala.ipa.callgraph.CGNode;

/**
 * A call graph built by a pointer analysis; each of its nodes is one method in one context.
 */
public final class CallGraphImpl implements CallGraph {
    private final com.ibm.wala.ipa.callgraph.CallGraph graph;
    private final Map<CGNode, Node> nodes = new HashMap<>();

    CallGraphImpl(com.ibm.wala.ipa.callgraph.CallGraph graph) {
        this.graph = graph;
    }

    private Node nodeOf(CGNode node) {
        return nodes.computeIfAbsent(node, Node::new);
    }

    @Override
    public Iterator<CallGraphNode> iterator() {
        Iterator<CGNode> iterator = graph.iterator();
        return new Iterator<CallGraphNode>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public CallGraphNode next() {
                return nodeOf(iterator.next());
            }
        };
    }

    @Override
    public Set<CallGraphNode> getSuccessorsVia(CallGraphNode node, CallSite callSite) {
        Set<CallGraphNode> targets = new LinkedHashSet<>();
        graph.getPossibleTargets(((Node) node).node, ((Site) callSite).reference).forEach(target -> targets.add(nodeOf(target)));
        return targets;
    }

    @Override
    public Collection<CallGraphNode> getEntryNodes() {
        Set<CallGraphNode> entries = new LinkedHashSet<>();
        graph.getEntrypointNodes().forEach(entry -> entries.add(nodeOf(entry)));
        return entries;
    }

    private static final class Node implements CallGraphNode {
        private final CGNode node;

        Node(CGNode node) {
            this.node = node;
        }

        @Override
        public Iterator<CallSite> callSites() {
            Iterator<CallSiteReference> iterator = node.iterateCallSites();
            return new Iterator<CallSite>() {
                @Override
                public boolean hasNext() {
                    return iterator.hasNext();
                }

                @Override
                public CallSite next() {
                    return new Site(iterator.next());
                }
            };
        }

        @Override
        public String getName() {
            return node.getMethod().getSignature();
        }

        @Override
        public MethodInfo getInfo() {
            return new MethodInfo(node.getMethod());
        }

        /**
         * The method's signature, "a.b.C.m(I)V".
         */
        @Override
        public String toString() {
            return node.getMethod().getSignature();
        }
    }

    private static final class Site extends CallSite {
        private final CallSiteReference reference;

        Site(CallSiteReference reference) {
            this.reference = reference;
            this.name = reference.getDeclaredTarget().getSignature();
        }
    }
}
