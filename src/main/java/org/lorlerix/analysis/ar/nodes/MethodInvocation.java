package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.List;

/**
 * target(arguments): the positional arguments first, then the values of the named ones (their
 * names in namedParameters). In-port 0 is the target.
 */
public class MethodInvocation extends ARInvocation {
    protected AbstractRepresentationNode target;
    protected List<AbstractRepresentationNode> arguments = new ArrayList<>();
    protected List<String> namedParameters = new ArrayList<>();
    protected int column;

    public AbstractRepresentationNode getTarget() {
        return target;
    }

    public List<AbstractRepresentationNode> getArguments() {
        if (arguments == null) {
            arguments = new ArrayList<>();
        }
        return arguments;
    }

    public List<String> getNamedParameters() {
        if (namedParameters == null) {
            namedParameters = new ArrayList<>();
        }
        return namedParameters;
    }

    /**
     * Where the call stands in its file.
     */
    public String getPosition() {
        return getFilepath() + ":" + line + ":" + column;
    }

    @Override
    public List<AbstractRepresentationNode> getChildren() {
        List<AbstractRepresentationNode> children = new ArrayList<>();
        children.add(target);
        children.addAll(getArguments());
        return children;
    }

    @Override
    protected Object dispatch(ARVisitor visitor, Object context) {
        return visitor.visit(this, context);
    }

    @Override
    public String toString() {
        return target + "(...)";
    }
}
