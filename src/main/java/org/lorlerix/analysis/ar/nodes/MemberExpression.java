package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * object.member
 */
public class MemberExpression extends AbstractRepresentationNode {
    protected AbstractRepresentationNode object;
    protected String member;

    public AbstractRepresentationNode getObject() {
        return object;
    }

    public String getMember() {
        return member;
    }

    @Override
    public List<AbstractRepresentationNode> getChildren() {
        return object == null ? Collections.emptyList() : new ArrayList<>(Collections.singletonList(object));
    }

    @Override
    protected Object dispatch(ARVisitor visitor, Object context) {
        return visitor.visit(this, context);
    }

    @Override
    public String toString() {
        return object + "." + member;
    }
}
