package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.List;

/**
 * return values: one in-port per value.
 */
public class Return extends AbstractRepresentationNode {
    protected List<AbstractRepresentationNode> values = new ArrayList<>();

    @Override
    public List<AbstractRepresentationNode> getChildren() {
        return values == null ? new ArrayList<>() : values;
    }

    @Override
    protected Object dispatch(ARVisitor visitor, Object context) {
        return visitor.visit(this, context);
    }
}
