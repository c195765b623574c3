package unnamed;

/**
 * The value {@link NodeSet#setFlag(Flag)} sets every bit to.
 */
public enum Flag {
    OFF,
    ON
}
