package org.lorlerix.analysis.ar.nodes;

/**
 * A named type (file, class or method) of the parsed code representation.
 */
public abstract class ARType {
    protected String name;

    public String getName() {
        return name;
    }
}
