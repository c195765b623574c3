package unnamed;

/**
 * An edge provider that a caller falls back to for nodes with no provider of their own.
 */
public interface EdgeSource extends EdgeProvider {
}
