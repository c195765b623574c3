package unnamed;

/**
 * The abstract type of a value.
 */
public abstract class JavaType implements TypeValue {
}
