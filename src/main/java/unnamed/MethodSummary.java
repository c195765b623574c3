package unnamed;

/**
 * A read-only view of a method's code.
 */
public interface MethodSummary {
}
