package unnamed;

/**
 * Marks a transfer function of the dataflow framework.
 */
public interface Described {
}
