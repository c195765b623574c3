package unnamed;

/**
 * How a call site dispatches to its target.
 */
public interface CallKind {
}
