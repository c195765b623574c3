/*
 * Adjacency source for GraphPathFinder, which treats a null neighbour set as none.
 */
package unnamed;

import java.util.Set;

public interface NeighbourGraph<T> {

    Set<T> getNeighbours(T node);
}
