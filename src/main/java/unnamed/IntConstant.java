package unnamed;

/**
 * A constant int value of a method's code.
 */
public class IntConstant {
    public final int value;

    public IntConstant(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "#" + value;
    }
}
