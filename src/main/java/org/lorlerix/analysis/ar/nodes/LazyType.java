package org.lorlerix.analysis.ar.nodes;

/**
 * A type not known yet; members read from it stay unresolved until it is.
 */
public abstract class LazyType extends ARType {
    public abstract boolean isReady();
}
