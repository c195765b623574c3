package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.List;

/**
 * Any other expression, made of the given ones (operations, collections, ...).
 */
public class CompositeExpression extends AbstractRepresentationNode {
    protected List<AbstractRepresentationNode> elements = new ArrayList<>();

    @Override
    public List<AbstractRepresentationNode> getChildren() {
        return elements == null ? new ArrayList<>() : elements;
    }
}
