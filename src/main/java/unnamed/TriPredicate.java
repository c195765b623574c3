/*
 * Three-argument boolean test; GraphPathFinder applies it to consecutive path nodes.
 */
package unnamed;

@FunctionalInterface
public interface TriPredicate<P1, P2, P3> {

    boolean test(P1 p1, P2 p2, P3 p3);
}
