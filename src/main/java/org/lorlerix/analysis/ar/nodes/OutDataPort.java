package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Where the value of a node leaves it, to every node that uses it.
 */
public final class OutDataPort {
    private final Collection<DataFlowConnection> connections = new ArrayList<>();

    public Collection<DataFlowConnection> getConnections() {
        return connections;
    }
}
