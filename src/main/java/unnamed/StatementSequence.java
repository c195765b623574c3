package unnamed;

/**
 * The instructions of a method's code in their order, for the context the code was built for.
 */
public class StatementSequence {
    public final Statement[] statements;
    public final MethodNode method;
    public final CallingContext context;

    public StatementSequence(Statement[] statements, MethodNode method, CallingContext context) {
        this.statements = statements;
        this.method = method;
        this.context = context;
    }
}
