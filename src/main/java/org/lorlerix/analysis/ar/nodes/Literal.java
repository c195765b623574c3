package org.lorlerix.analysis.ar.nodes;

/**
 * A constant; its kind is its subclass.
 */
public abstract class Literal extends AbstractRepresentationNode {
    @Override
    protected Object dispatch(ARVisitor visitor, Object context) {
        return visitor.visit(this, context);
    }
}
