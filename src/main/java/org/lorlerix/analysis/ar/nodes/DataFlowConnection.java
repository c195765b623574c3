package org.lorlerix.analysis.ar.nodes;

import java.util.Set;

/**
 * Carries the types of a value from the node that makes it to the node that uses it.
 */
public final class DataFlowConnection {
    private Set<ARType> data;

    public Set<ARType> getData() {
        return data;
    }

    public void setData(Set<ARType> data) {
        this.data = data;
    }

    /**
     * Connects each input of the node (see {@link AbstractRepresentationNode#getInputs()}) to one
     * in-port of the node, in order; done once per node.
     */
    static void linkChildren(AbstractRepresentationNode node) {
        if (!node.getInDataPorts().isEmpty()) {
            return;
        }
        for (AbstractRepresentationNode input : node.getInputs()) {
            DataFlowConnection connection = new DataFlowConnection();
            if (input != null) {
                if (input.getOutDataPorts().isEmpty()) {
                    input.getOutDataPorts().add(new OutDataPort());
                }
                input.getOutDataPorts().get(0).getConnections().add(connection);
            }
            node.getInDataPorts().add(new InDataPort(connection));
        }
    }
}
