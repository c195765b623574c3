package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * lhs = rhs. Its values: the object of a member target (if any), then the value.
 */
public class Assignment extends AbstractRepresentationNode {
    protected AbstractRepresentationNode lhs;
    protected AbstractRepresentationNode rhs;

    public AbstractRepresentationNode getLhs() {
        return lhs;
    }

    public AbstractRepresentationNode getRhs() {
        return rhs;
    }

    @Override
    public List<AbstractRepresentationNode> getChildren() {
        return new ArrayList<>(Arrays.asList(lhs, rhs));
    }

    @Override
    public List<AbstractRepresentationNode> getInputs() {
        List<AbstractRepresentationNode> inputs = new ArrayList<>();
        if (lhs instanceof MemberExpression) {
            inputs.add(((MemberExpression) lhs).getObject());
        }
        inputs.add(rhs);
        return inputs;
    }

    @Override
    protected Object dispatch(ARVisitor visitor, Object context) {
        return visitor.visit(this, context);
    }
}
