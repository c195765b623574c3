package unnamed;

/**
 * An abstract object of the pointer analysis: what a value, such as a call's argument, may point
 * to.
 */
public interface Representation extends CallArgument {
}
