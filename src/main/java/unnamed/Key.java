package unnamed;

/**
 * A type by which the class hierarchy is asked for a class.
 */
public final class Key {
    TypeDescriptor type;
}
