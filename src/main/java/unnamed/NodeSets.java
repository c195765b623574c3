package unnamed;

/**
 * Shared {@link NodeSet}s.
 */
public final class NodeSets {
    public static final NodeSet EMPTY = new IntSetFactory().newEmpty();

    private NodeSets() {
    }
}
