/*
 * Runs a forward data-flow analysis over a control flow graph. A subclass calls initialize with
 * its merger and transfer function, which wires a node provider, a flow-function factory and a
 * problem into a ForwardFlowSolver. solve then runs that solver, and getResult reads the value
 * stored for block 0. The static merge helpers combine predecessor flow values slot by slot
 * through the merger and report whether the target changed, which is how the solver detects a
 * fixed point.
 */
package unnamed;

public abstract class DataFlowAnalysis {
  public FlowSolver<Block, FlowValue> solver;
  final ControlFlowGraph graph;

  public DataFlowAnalysis(ControlFlowGraph graph) {
    super();
    // The check is made here so that a null graph fails at construction rather than later inside
    // the solver.
    if (graph == null) throw new IllegalArgumentException("G is null");

    this.graph = graph;
  }

  protected final void initialize(final Merger merger, final TransferFunction analysis) {
    final NodeProvider input;
    final FlowFunctionFactory factory;
    final FlowProblemImpl problem;

    input = new NodeProvider(merger);
    factory = new FlowFunctionFactory(analysis, input);
    problem = new FlowProblemImpl(this.graph, factory);
    // The solver exists only after this call, so initialize must come before solve and getResult.
    this.solver = new ForwardFlowSolver(this, problem);
  }

  public final boolean solve() {
    try {
      return this.solver.run(null);
    } catch (AnalysisException x) {
      // Wraps the checked AnalysisException in an unchecked one, so callers of solve need no
      // throws clause.
      throw new AnalysisRuntimeException(x);
    }
  }

  /**
   * Hook that the solver's finish step calls after a run; it does nothing by default.
   */
  protected void onSolved() {}

  public final FlowValue getResult() {
    return this.solver.getValue(this.graph.getBlock(0));
  }

  /**
   * Returns true when any slot of target's values changed. The length comes from the first flow
   * whose values array is non-null. If no flow has one, len stays -1, the loop is skipped and
   * false is returned. For each slot the merger gets one value per flow, and -1 marks an unset
   * slot. An unset slot takes any defined result, so -1 merged to 4 becomes 4 and counts as a
   * change.
   */
  static boolean mergeFlows(FlowInfo target, final FlowInfo[] flows, Block block, Merger merger) {
    boolean changed;
    final FlowValue val;
    changed = false;
    val = (FlowValue) target;
    final FlowValue firstFlow;

    // find first flow value to use as basis
    int len;
    len = -1;
    // flows[0] is read without a check, so at least one flow is expected.
    if ((firstFlow = (FlowValue) flows[0]).values == null) {
      FlowValue flow;
      for (int i = 1; i < flows.length; i++) {
        if ((flow = (FlowValue) flows[i]).values == null) continue;
        len = flow.values.length;
        break;
      }
    } else {
      len = firstFlow.values.length;
    }

    if (len >= 0) {
      if ((val.values == null) || (val.values.length < len)) {
        val.resize(len);
      }
    }

    for (int i = 0; i < len; i++) {
      final int[] values = new int[flows.length];

      for (int j = 0; j < flows.length; j++) {
        values[j] = ((FlowValue) flows[j]).getValue(i);
      }

      final int value = merger.merge(i, values, block);

      if (val.values[i] == -1) {
        if (value != -1) {
          changed = true;
          val.values[i] = value;
        }
      } else if (value == val.values[i])
        continue;
      else {
        changed = true;
        val.values[i] = value;
      }
    }

    return changed;
  }

  /**
   * Merges the entries arrays first, sized by the first flow's entryCount, and then folds in
   * mergeFlows. The non-short-circuit | makes mergeFlows run even when the entries already
   * changed.
   */
  static boolean mergeWithEntries(FlowInfo target, final FlowInfo[] flows, Block block, Merger merger) {
    boolean changed = false;
    final FlowValue val = (FlowValue) target;
    final FlowValue firstFlow;

    // find first flow value with entries to use as basis
    int len = -1;
    if ((firstFlow = (FlowValue) flows[0]).entries == null) {
      FlowValue flow;
      for (int i = 1; i < flows.length; i++) {
        if ((flow = (FlowValue) flows[i]).entries == null) continue;
        len = flow.entryCount;
        break;
      }
    } else {
      len = firstFlow.entryCount;
    }

    if (len >= 0) {
      // Growing the entries counts as a change by itself, even before any slot differs.
      if ((val.entries == null) || (val.entries.length < len)) {
        val.resizeEntries(len);
        val.entryCount = len;
        changed = true;
      }
    }

    for (int i = 0; i < len; i++) {
      final int[] values = new int[flows.length];

      for (int j = 0; j < values.length; j++) {
        final FlowValue flow = (FlowValue) flows[j];
        // A flow whose entries array is shorter gives -1 for the slots it lacks.
        if ((flow.entries != null) && (flow.entries.length >= i + 1)) {
          values[j] = flow.entries[i];
          // a zero entry counts as unset
          if (values[j] == 0) values[j] = -1;
        } else {
          values[j] = -1;
        }
      }

      final int value = merger.mergeEntries(i, values, block);

      if (val.entries[i] == -1) {
        if (value != -1) {
          changed = true;
          val.entries[i] = value;
        }
      } else if (value != val.entries[i]) {
        changed = true;
        val.entries[i] = value;
      }
    }

    return changed | mergeFlows(target, flows, block, merger);
  }

  /**
   * Sets entry slot 0 from merger.initialEntry instead of from the predecessors, then merges the
   * values as mergeFlows does. Creating the entries array here does not count as a change by
   * itself, unlike in mergeWithEntries.
   */
  static boolean mergeWithInitialEntry(FlowInfo target, final FlowInfo[] flows, Block block, Merger merger) {
    boolean changed = false;
    final FlowValue val = (FlowValue) target;

    if (val.entries == null) {
      val.resizeEntries(1);
      val.entryCount = 1;
    }

    final int value = merger.initialEntry(block);

    if (val.entries[0] == -1) {
      if (value != -1) {
        changed = true;
        val.entries[0] = value;
      }
    } else if (value != val.entries[0]) {
      changed = true;
      val.entries[0] = value;
    }

    return changed | mergeFlows(target, flows, block, merger);
  }
}
