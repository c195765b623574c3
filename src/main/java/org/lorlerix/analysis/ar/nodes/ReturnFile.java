package org.lorlerix.analysis.ar.nodes;

/**
 * The end of a file: gives the file out under its names.
 */
public class ReturnFile extends AbstractRepresentationNode {
    @Override
    protected Object dispatch(ARVisitor visitor, Object context) {
        return visitor.visit(this, context);
    }
}
