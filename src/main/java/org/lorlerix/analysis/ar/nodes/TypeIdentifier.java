package org.lorlerix.analysis.ar.nodes;

/**
 * A name that stands for a type of a given assembly or file.
 */
public class TypeIdentifier extends Identifier {
    protected String path;

    public String getPath() {
        return path;
    }

    @Override
    protected Object dispatch(ARVisitor visitor, Object context) {
        return visitor.visit(this, context);
    }
}
