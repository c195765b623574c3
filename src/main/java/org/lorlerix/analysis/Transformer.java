package org.lorlerix.analysis;

/**
 * The effect of one node on a state: returns the state after the node.
 */
@FunctionalInterface
public interface Transformer<S> {
    S apply(S state);
}
