package org.lorlerix.analysis.ar.nodes;

/**
 * Where one value enters a node.
 */
public final class InDataPort {
    private final DataFlowConnection connection;

    public InDataPort(DataFlowConnection connection) {
        this.connection = connection;
    }

    public DataFlowConnection getConnection() {
        return connection;
    }
}
