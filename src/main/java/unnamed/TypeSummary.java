package unnamed;

/**
 * The code of a node, as CallGraphHooks give it.
 */
public interface TypeSummary {
}
