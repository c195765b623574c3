/*
 * Listens to a JGraphT traversal and keeps a stack that mirrors the current depth-first path. When
 * a vertex or edge target passes the matcher, each consecutive pair on the stack is handed to
 * onPathAction, from the bottom of the path up. marked stops a vertex from being reported more
 * than once when it is visited. Edge reports are not limited in this way.
 */
package unnamed;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Stack;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.jgrapht.Graph;
import org.jgrapht.event.EdgeTraversalEvent;
import org.jgrapht.event.TraversalListenerAdapter;
import org.jgrapht.event.VertexTraversalEvent;
import org.jgrapht.graph.DefaultEdge;

import lorlerix.analysis.utils.ViaLogger;

public final class TraversalVisitor extends TraversalListenerAdapter<DependencyNode, DefaultEdge> {

	private final Predicate<DependencyNode> matcher;
	private final BiConsumer<DependencyNode, DependencyNode> onPathAction;
	private final Stack<DependencyNode> stack = new Stack<>();
	public final Set<DependencyNode> marked = new HashSet<>();
	private final Graph<DependencyNode, DefaultEdge> graph;

	public TraversalVisitor(final Predicate<DependencyNode> matcher,
			final BiConsumer<DependencyNode, DependencyNode> onPathAction,
			final Graph<DependencyNode, DefaultEdge> graph) {
		this.matcher = matcher;
		this.onPathAction = onPathAction;
		this.graph = graph;
	}

	@Override
	public final void vertexTraversed(final VertexTraversalEvent<DependencyNode> e) {
		final DependencyNode vertex = e.getVertex();
		// The vertex is pushed before the test, so a matched vertex is the last element of its
		// reported path.
		stack.push(vertex);
		if (!marked.contains(vertex) && this.matcher.test(vertex)) {
			reportPath();
			marked.add(vertex);
		}
	}

	@Override
	public final void vertexFinished(final VertexTraversalEvent<DependencyNode> e) {
		// The stack is popped only when its top is the finished vertex; otherwise it is left as is
		// and an error is logged.
		if (e.getVertex().equals(stack.peek())) {
			stack.pop();
		} else {
			ViaLogger.getInstance().error("vertexFinished: top of stack does not match finished vertex");
		}
	}

	@Override
	public final void edgeTraversed(final EdgeTraversalEvent<DefaultEdge> e) {
		// The edge's target is not on the stack yet, so the reported path ends at the edge's
		// source.
		final DependencyNode edgeTarget = this.graph.getEdgeTarget(e.getEdge());
		if (this.matcher.test(edgeTarget)) {
			reportPath();
		}
	}

	private void reportPath() {
		final Iterator<DependencyNode> stackIterator;
		DependencyNode last =
				(stackIterator = new LinkedList<DependencyNode>(this.stack).iterator()).next();
		while (stackIterator.hasNext()) {
			final DependencyNode current = stackIterator.next();
			this.onPathAction.accept(last, current);
			last = current;
		}
	}
}
