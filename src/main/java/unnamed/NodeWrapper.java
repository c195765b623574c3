package unnamed;

/**
 * The objects of a class that a call-graph node makes.
 */
public class NodeWrapper implements Representation {
    final CallGraphNode node;
    final Binding type;

    public NodeWrapper(CallGraphNode node, Binding type) {
        this.node = node;
        this.type = type;
    }
}
