package unnamed;

/**
 * Visits the instructions of a block while the flow through the block is computed.
 */
public interface Transfer extends BlockContext {
}
