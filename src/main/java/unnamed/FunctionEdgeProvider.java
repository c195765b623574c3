package unnamed;

/**
 * The edge provider for the node of one script function.
 */
public class FunctionEdgeProvider implements EdgeProvider {
    private final ScriptFunction function;

    public FunctionEdgeProvider(ScriptFunction function) {
        this.function = function;
    }
}
