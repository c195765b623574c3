package unnamed;

/**
 * The calling context a method's code is built for.
 */
public interface CallTarget {
}
