package unnamed;

import java.util.Iterator;

import com.ibm.wala.dataflow.graph.DataflowSolver;
import com.ibm.wala.fixpoint.AbstractStatement;
import com.ibm.wala.fixpoint.IFixedPointSystem;
import com.ibm.wala.util.CancelException;
import com.ibm.wala.util.MonitorUtil.IProgressMonitor;

/**
 * Solves a {@link FlowProblem} to its fixed point (a WALA dataflow solver). Subclasses make the
 * values and fill the worklist.
 */
public abstract class FlowSolver<T, V extends FlowInfo<V>> {

    private final Solver solver;

    protected FlowSolver(FlowProblem<T, V> problem) {
        this.solver = new Solver(problem);
    }

    /**
     * Runs to the fixed point, then calls {@link #finish()}.
     *
     * @param monitor a WALA progress monitor, or null
     * @return true if any value changed
     */
    public boolean run(Object monitor) throws AnalysisException {
        boolean changed;
        try {
            changed = solver.solve((IProgressMonitor) monitor);
        } catch (CancelException e) {
            throw new AnalysisException(e.getMessage(), e);
        }
        finish();
        return changed;
    }

    /**
     * @return the value flowing into node
     */
    public V getValue(T node) {
        return solver.getIn(node);
    }

    /**
     * Builds the equations and puts the first of them on the worklist.
     */
    protected abstract void seedWorklist();

    /**
     * Called when the fixed point is reached.
     */
    protected void finish() {
    }

    protected abstract V createEdgeValue(T source, T target);

    protected abstract V[] newValueArray(int size);

    protected abstract V createNodeValue(T node, boolean isEntry);

    /**
     * Builds the equations of the problem.
     *
     * @param toWorklist true to put every equation on the worklist
     */
    protected void reset(boolean toWorklist) {
        solver.build(toWorklist);
    }

    protected Equations getProblem() {
        return new Equations(solver.getFixedPointSystem());
    }

    protected void enqueue(SeedNode node) {
        solver.addToWorkList(node.statement);
    }

    /**
     * The equations built for a problem.
     */
    public static final class Equations {

        private final IFixedPointSystem<?> system;

        Equations(IFixedPointSystem<?> system) {
            this.system = system;
        }

        /**
         * @return the equations that read value
         */
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public Iterator<SeedNode> getEntry(FlowInfo value) {
            Iterator<?> statements = ((IFixedPointSystem) system).getStatementsThatUse(value);
            return new Iterator<SeedNode>() {
                @Override
                public boolean hasNext() {
                    return statements.hasNext();
                }

                @Override
                public SeedNode next() {
                    return new SeedNode((AbstractStatement<?, ?>) statements.next());
                }
            };
        }
    }

    private final class Solver extends DataflowSolver<T, V> {

        Solver(FlowProblem<T, V> problem) {
            super(problem);
        }

        void build(boolean toWorklist) {
            buildEquations(toWorklist, false);
        }

        @Override
        protected V makeNodeVariable(T node, boolean in) {
            return createNodeValue(node, in);
        }

        @Override
        protected V makeEdgeVariable(T source, T target) {
            return createEdgeValue(source, target);
        }

        @Override
        protected V[] makeStmtRHS(int size) {
            return newValueArray(size);
        }

        @Override
        protected void initializeWorkList() {
            seedWorklist();
        }
    }
}
