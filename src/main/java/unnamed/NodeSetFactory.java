package unnamed;

/**
 * Makes {@link NodeSet}s from their members.
 */
public final class NodeSetFactory {

    private NodeSetFactory() {
    }

    public static NodeSet of(int[] values) {
        return new IntSetFactory().fromArray(values);
    }
}
