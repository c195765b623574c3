package unnamed;

/**
 * An item a calling context holds under a key.
 */
public interface TypeValue {
}
