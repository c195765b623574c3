package unnamed;

/**
 * A view of a method's code, made once per code and context.
 */
public class ValueDefinitions {
    private final MethodCode code;

    public ValueDefinitions(MethodCode code) {
        this.code = code;
    }

    /**
     * The instruction that defines the value; null when none of the code does (a parameter or a
     * constant).
     */
    public Statement get(int valueNumber) {
        for (Statement statement : code.getStatements()) {
            if (statement.getDef() == valueNumber) {
                return statement;
            }
        }
        return null;
    }
}
