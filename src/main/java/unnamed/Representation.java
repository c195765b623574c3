package unnamed;

/**
 * An abstract object of the pointer analysis: what a value may point to.
 */
public interface Representation {
}
