package org.lorlerix.analysis.ar.nodes;

/**
 * Takes the names of the file an import-all brings in (its one in-port) into this file.
 */
public class ImportAllReceiver extends AbstractRepresentationNode {
    @Override
    protected Object dispatch(ARVisitor visitor, Object context) {
        return visitor.visit(this, context);
    }
}
