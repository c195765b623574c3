/*
 * Listens to a JGraphT traversal and sets foundMatch once any entered vertex, or the target of any
 * traversed edge, satisfies the predicate. vertexTraversed pushes each entered vertex on stack and
 * vertexFinished pops it when it is on top, and both fields are package-visible.
 */
package unnamed;

import java.util.Stack;
import java.util.function.Predicate;

import org.jgrapht.Graph;
import org.jgrapht.event.EdgeTraversalEvent;
import org.jgrapht.event.TraversalListenerAdapter;
import org.jgrapht.event.VertexTraversalEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReachableVertexTracker<N, E> extends TraversalListenerAdapter<N, E>
{
  private final Predicate<N> vertexMatcher;
  private final Graph<N, E> graph;

  private final Logger log = LoggerFactory.getLogger(ReachableVertexTracker.class);

  final Stack<N> stack = new Stack<>();

  /**
   * Stays true once set; nothing here resets it, so each search needs a fresh tracker.
   */
  boolean foundMatch = false;

  public ReachableVertexTracker(final Predicate<N> vertexMatcher, final Graph<N, E> graph)
  {
    this.vertexMatcher = vertexMatcher;
    this.graph = graph;
  }

  @Override
  public void vertexTraversed(VertexTraversalEvent<N> event)
  {
    final N vertex = event.getVertex();
    stack.push(vertex);

    if (this.vertexMatcher.test(vertex))
      foundMatch = true;
  }

  @Override
  public void vertexFinished(VertexTraversalEvent<N> event)
  {
    final N vertex = event.getVertex();

    // We expect the vertices to be traversed and finished in FILO order for a valid set
    // of events.
    if (vertex.equals(stack.peek()))
    {
      stack.pop();
    }
    else
    {
      log.error("vertexFinished: top of stack does not match finished vertex");
    }
  }

  @Override
  public void edgeTraversed(EdgeTraversalEvent<E> event)
  {
    // A matching edge target counts as found before the traversal enters it, and is pushed as
    // well.
    final N target = graph.getEdgeTarget(event.getEdge());
    if (this.vertexMatcher.test(target))
    {
      stack.push(target);
      foundMatch = true;
    }
  }
}
