package unnamed;

/**
 * A constant int value of a method's code.
 */
public class ParameterInfo {
    public final int value;

    public ParameterInfo(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "#" + value;
    }
}
