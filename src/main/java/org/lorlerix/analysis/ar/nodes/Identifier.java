package org.lorlerix.analysis.ar.nodes;

/**
 * A name read (or, as an assignment target, written).
 */
public class Identifier extends AbstractRepresentationNode {
    protected String name;

    public String getName() {
        return name;
    }

    @Override
    protected Object dispatch(ARVisitor visitor, Object context) {
        return visitor.visit(this, context);
    }

    @Override
    public String toString() {
        return name;
    }
}
