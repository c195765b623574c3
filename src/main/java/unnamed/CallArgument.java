package unnamed;

/**
 * An abstract value passed as an argument of a call.
 */
public interface CallArgument {
}
