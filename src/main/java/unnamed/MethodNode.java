package unnamed;

/**
 * A method as the analysis caches its code: a class file's method, a script function or a
 * resolution.
 */
public interface MethodNode {

    boolean isAbstract();

    boolean isNative();
}
