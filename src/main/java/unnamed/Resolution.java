package unnamed;

/**
 * A method that the analysis stands in for a call's target, in place of its code in the class
 * file.
 */
public interface Resolution extends MethodNode {
}
