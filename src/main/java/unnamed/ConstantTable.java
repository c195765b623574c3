package unnamed;

import java.util.Map;

/**
 * The constants of a method's code, by value number.
 */
public class ConstantTable {
    private final Map<Integer, IntConstant> constants;

    public ConstantTable(Map<Integer, IntConstant> constants) {
        this.constants = constants;
    }

    /**
     * Whether the value is a constant of the code.
     */
    public boolean isConstant(int valueNumber) {
        return constants.containsKey(valueNumber);
    }

    /**
     * The int the value holds.
     *
     * @throws IllegalArgumentException when the value is not a constant
     */
    public int getIntValue(int valueNumber) {
        IntConstant constant = constants.get(valueNumber);
        if (constant == null) {
            throw new IllegalArgumentException("not a constant: " + valueNumber);
        }
        return constant.value;
    }
}
