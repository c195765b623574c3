package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The code of a method built for a context, with the options it was built with.
 */
public class MethodCode implements MethodSummary {
    public final AnalysisOptions options;
    public final ConstantTable types;
    /**
     * The code's blocks, with its instructions by instruction index.
     */
    public ControlFlowGraph body;
    private final MethodNode method;
    private final Statement[] statements;

    protected MethodCode(MethodNode method, Statement[] statements, AnalysisOptions options, ConstantTable types) {
        this.method = method;
        this.statements = statements;
        this.options = options;
        this.types = types;
    }

    public MethodNode getMethod() {
        return method;
    }

    Statement[] getStatements() {
        return statements;
    }

    /**
     * The calls of the code at the call site.
     */
    public CallStatement[] getTargets(CallSite site) {
        List<CallStatement> calls = new ArrayList<>();
        for (Statement statement : statements) {
            if (statement instanceof CallStatement && ((CallStatement) statement).site.equals(site)) {
                calls.add((CallStatement) statement);
            }
        }
        return calls.toArray(new CallStatement[0]);
    }

    /**
     * The allocation sites of the code.
     */
    public Iterator<AllocationSite> allocationSites() {
        Set<AllocationSite> sites = new LinkedHashSet<>();
        for (Statement statement : statements) {
            if (statement instanceof AllocationStatement) {
                sites.add(((AllocationStatement) statement).site);
            }
        }
        return sites.iterator();
    }

    /**
     * The call sites of the code.
     */
    public Iterator<CallSite> callSites() {
        Set<CallSite> sites = new LinkedHashSet<>();
        for (Statement statement : statements) {
            if (statement instanceof CallStatement) {
                sites.add(((CallStatement) statement).site);
            }
        }
        return sites.iterator();
    }
}
