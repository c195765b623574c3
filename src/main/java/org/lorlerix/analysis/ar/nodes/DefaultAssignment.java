package org.lorlerix.analysis.ar.nodes;

/**
 * A default value of a parameter: applies only when the name has no value yet.
 */
public class DefaultAssignment extends Assignment {
    @Override
    protected Object dispatch(ARVisitor visitor, Object context) {
        return visitor.visit(this, context);
    }
}
