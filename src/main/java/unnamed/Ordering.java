/*
 * Three-way comparison outcome in which incomparable pairs share the lowest result.
 */
package unnamed;

public enum Ordering {
    HIGHER, EQUAL, LOWER_OR_INCOMPARABLE
}
