package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * A node of the parsed code representation (read from the parser's JSON). Its parent is the
 * enclosing scope (file, class or method), set after reading. Values flow into a node through its
 * in-ports and out of it through its out-ports.
 */
public abstract class AbstractRepresentationNode extends AnalysisNode {
    protected int line;
    protected transient ARType parent;
    protected transient List<InDataPort> inDataPorts = new ArrayList<>();
    protected transient List<OutDataPort> outDataPorts = new ArrayList<>();

    public ARType getParent() {
        return parent;
    }

    public void setParent(ARType parent) {
        this.parent = parent;
    }

    public int getLine() {
        return line;
    }

    public List<InDataPort> getInDataPorts() {
        if (inDataPorts == null) {
            inDataPorts = new ArrayList<>();
        }
        return inDataPorts;
    }

    public List<OutDataPort> getOutDataPorts() {
        if (outDataPorts == null) {
            outDataPorts = new ArrayList<>();
        }
        return outDataPorts;
    }

    /**
     * Sets the data of every connection leaving the node.
     */
    public void setOutDataPortsValues(Set<ARType> types) {
        getOutDataPorts().forEach(port -> port.getConnections().forEach(connection -> connection.setData(types)));
    }

    /**
     * Calls the visitor's method for this node's own kind; the children are not visited.
     */
    @SuppressWarnings("unchecked")
    public Consumer<TypeAnalysisState> accept(ARVisitor visitor, Object context) {
        return (Consumer<TypeAnalysisState>) dispatch(visitor, context);
    }

    protected Object dispatch(ARVisitor visitor, Object context) {
        return visitor.visit(this, context);
    }

    /**
     * The nodes directly below this one, in evaluation order.
     */
    public List<AbstractRepresentationNode> getChildren() {
        return Collections.emptyList();
    }

    /**
     * The nodes whose values flow into this one, each through one in-port, in order.
     */
    public List<AbstractRepresentationNode> getInputs() {
        return getChildren();
    }

    /**
     * Every node below this one.
     */
    public Collection<AbstractRepresentationNode> getDescendants() {
        List<AbstractRepresentationNode> result = new ArrayList<>();
        for (AbstractRepresentationNode child : getChildren()) {
            if (child != null) {
                result.add(child);
                result.addAll(child.getDescendants());
            }
        }
        return result;
    }

    public ARFile getARFile() {
        ARType scope = this instanceof ARType ? (ARType) this : parent;
        while (scope != null && !(scope instanceof ARFile)) {
            scope = scope.getParent();
        }
        return (ARFile) scope;
    }

    public String getFilepath() {
        ARFile file = getARFile();
        return file == null ? null : file.filepath;
    }
}
