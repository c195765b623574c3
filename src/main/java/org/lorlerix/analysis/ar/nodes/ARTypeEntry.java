package org.lorlerix.analysis.ar.nodes;

/**
 * Where the statements of a type start.
 */
public class ARTypeEntry extends AbstractRepresentationNode {
    private final transient ARType type;

    public ARTypeEntry(ARType type) {
        this.type = type;
        this.parent = type;
    }

    public ARType getType() {
        return type;
    }
}
