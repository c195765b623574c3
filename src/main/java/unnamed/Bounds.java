package unnamed;

/**
 * The minimum and maximum members of a {@link NodeSet}.
 */
final public class Bounds {

    public final int min, max;

    public Bounds(int min, int max) {
        this.min = min;
        this.max = max;
    }
}
