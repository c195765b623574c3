package unnamed;

/**
 * A limit setting of the analysis; IntValue carries a number.
 */
public interface Value {
}
