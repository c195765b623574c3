package unnamed;

/**
 * The arrays of one dimension of a multi-dimensional array that a site of a call-graph node makes.
 */
public final class IndexedNode extends NodeWrapper {
    final CallSite site;
    final int dimension;

    public IndexedNode(CallGraphNode node, CallSite site, ArrayBinding type, int dimension) {
        super(node, type);
        this.site = site;
        this.dimension = dimension;
    }
}
