package unnamed;

import java.util.Map;

/**
 * The constants of a method's code, by value number.
 */
public class TypeHierarchy {
    private final Map<Integer, ParameterInfo> constants;

    public TypeHierarchy(Map<Integer, ParameterInfo> constants) {
        this.constants = constants;
    }

    /**
     * Whether the value is a constant of the code.
     */
    public boolean containsType(int valueNumber) {
        return constants.containsKey(valueNumber);
    }

    /**
     * The int the value holds.
     *
     * @throws IllegalArgumentException when the value is not a constant
     */
    public int getTypeIndex(int valueNumber) {
        ParameterInfo constant = constants.get(valueNumber);
        if (constant == null) {
            throw new IllegalArgumentException("not a constant: " + valueNumber);
        }
        return constant.value;
    }
}
