package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.List;

/**
 * *value or **value in a call.
 */
public class UnpackArgument extends AbstractRepresentationNode {
    protected AbstractRepresentationNode value;

    @Override
    public List<AbstractRepresentationNode> getChildren() {
        List<AbstractRepresentationNode> children = new ArrayList<>();
        if (value != null) {
            children.add(value);
        }
        return children;
    }

    @Override
    protected Object dispatch(ARVisitor visitor, Object context) {
        return visitor.visit(this, context);
    }
}
