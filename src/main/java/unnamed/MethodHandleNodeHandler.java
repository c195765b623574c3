/*
 * Supplies synthetic method bodies for call-graph nodes that stand for reflective invoke or
 * newInstance calls on a known target. A node qualifies when its wrapper is a Wrapper holding a
 * ValueRepresentation and its method is one of the two references. getSummary builds a body that
 * unpacks the Object[] argument, casts each element to the target's parameter type and calls the
 * target directly. The body is cached by caller method and wrapper, so later lookups of allocation
 * sites, call sites and value definitions reuse it.
 */
package unnamed;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MethodHandleNodeHandler extends TypeRegistry {
  public static final CallReference newInstanceRef;
  public static final CallReference invokeRef;
  private final Map<String, MethodCode> cache;

  static {
    // These descriptors match Constructor.newInstance(Object[]) and Method.invoke(Object,
    // Object[]), the two reflective calls this handler models.
    newInstanceRef = CallReference.of(TypeDescriptor.CONSTRUCTOR, "newInstance", "([Ljava/lang/Object;)Ljava/lang/Object;");
    invokeRef = CallReference.of(TypeDescriptor.METHOD, "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
  }

  public MethodHandleNodeHandler() { this.cache = new LinkedHashMap(); }

  @Override
  public final MethodCode getSummary(CallGraphNode caller) {
    if (caller == null) throw new IllegalArgumentException("node is null");
    // Callers are expected to check isMethodHandleNode first; the casts below rely on it.
    assert isMethodHandleNode(caller);

    final Wrapper wrapper = (Wrapper) caller.getWrapper();
    final MethodNode targetNode = (MethodNode) ((ValueRepresentation) wrapper.value).method;
    final MethodNode callerNode = caller.getMethod();
    final String key;
    // Two nodes with the same caller method and equal wrapper strings share one summary, so the
    // wrapper's toString has to tell different handles apart.
    MethodCode summary = cache.get(key = callerNode.toString() + "@" + wrapper.toString());

    if (summary == null) {
      summary = buildSummary(callerNode, targetNode, wrapper);
      cache.put(key, summary);
    }

    return summary;
  }

  @Override
  public final MethodSummary getSummaryView(CallGraphNode caller) { return this.getSummary(caller); }

  @Override
  public final boolean isMethodHandleNode(CallGraphNode caller) {
    if (caller == null) throw new IllegalArgumentException("node is null");
    
    if (!(caller.getWrapper() instanceof Wrapper)) return false;
    if (!(((Wrapper) caller.getWrapper()).value instanceof ValueRepresentation)) return false;
    // Both the wrapped value and the method reference are checked, so a Wrapper around any other
    // call is not handled here.
    if (!(caller.getMethod().getReference().equals(invokeRef) || caller.getMethod().getReference().equals(newInstanceRef))) return false;

    return true;
  }

  @Override
  public final Iterator<AllocationSite> getAllocationSites(CallGraphNode caller) {
    if (caller == null) throw new IllegalArgumentException("node is null");
    assert isMethodHandleNode(caller);

    return getSummary(caller).allocationSites();
  }

  @Override
  public final Iterator<CallSite> getCallSites(CallGraphNode caller) {
    assert isMethodHandleNode(caller);

    return getSummary(caller).callSites();
  }

  // Builds a synthetic body that unpacks the reflective arguments and calls the target directly.
  private MethodCode buildSummary(MethodNode callerNode, MethodNode targetNode, Wrapper wrapper) {
    InstructionBuilder builder;
    java.util.Map parameters;
    final int slots;
    final int[] args;
    Statement[] statements;
    int index;
    int argumentArray;
    int steps;

    final InstructionFactory factory = callerNode.getDeclaringClass().getProgram().getInstructionFactory();

    builder = new InstructionBuilder(this, callerNode, callerNode.getDeclaringClass(), callerNode.isStatic(), false);

    parameters = new LinkedHashMap();
    // New value numbers start one past the caller's slot count, so they never clash with its
    // parameters; each index++ below hands out the next number.
    index = callerNode.getSlotCount() + 1;
    slots = targetNode.getSlotCount();
    args = new int[slots];
    steps = 0;

    // For newInstance, a new object of the target's class is allocated first and becomes args[0],
    // the receiver of the constructor call; the argument array is then value 2.
    if (callerNode.getReference().equals(newInstanceRef)) {
      final TypeDescriptor owner = targetNode.getDeclaringClass().getDescriptor();
      final int instance = index++;
      args[0] = instance;
      steps++;
      builder.emit(owner, factory.createNew(builder.instructions.size(), instance, AllocationSite.of(0, owner)), true);
      argumentArray = 2;
    } else {
      // For invoke, the array is value 3. For an instance target, value 2, the receiver argument,
      // is cast to getArgType(0) to form args[0].
      argumentArray = 3;
      if (!targetNode.isStatic()) {
        args[0] = index++;
        final TypeDescriptor type = targetNode.getArgType(0);
        builder.emit(null, factory.createCheckCast(builder.instructions.size(), args[0], 2, type), false);
        steps++;
      }
    }

    // Static targets have no receiver slot, so their parameters start at slot 0; otherwise slot 0
    // already holds the receiver.
    final int start = targetNode.isStatic() ? 0 : 1;
    int elementIndex = 0;
    for (int i = start; i < slots; i++) {
      final int arrayIndex = index++;
      // Each array index is a new value mapped in parameters to the IntConstant 0, 1, 2 and so on.
      // For example, an instance target with 3 slots loads elements 0 and 1 into args[1] and
      // args[2].
      parameters.put(arrayIndex, new IntConstant(elementIndex++));
      final int element = index++;
      
      // Loads the element as Object; the cast that follows narrows it to the parameter type.
      builder.emit(null, factory.createArrayLoad(builder.instructions.size(), element, argumentArray, arrayIndex, TypeDescriptor.OBJECT), false);
      // steps counts the emitted steps and becomes the call site's position.
      steps++;

      args[i] = index++;
      final TypeDescriptor type = targetNode.getArgType(i);
      builder.emit(null, factory.createCheckCast(builder.instructions.size(), args[i], element, type), false);
      steps++;
    }

    // Example: invoke on an instance target with 2 slots emits the receiver cast, then one load
    // and one cast, so steps is 3 and the call sits at instruction 3.
    final int result = index++;

    if (callerNode.getReference().equals(newInstanceRef)) {
      // The constructor is called as a special call, and the body returns the allocated object
      // args[0], as newInstance does.
      builder.emit(null, factory.createInvoke(builder.instructions.size(), args, result, CallSite.of(steps, targetNode.getReference(), CallKinds.SPECIAL), null), false);
      builder.emit(null, factory.createReturn(builder.instructions.size(), args[0], false), false);
    } else {
      final CallKinds kind = targetNode.isStatic() ? CallKinds.STATIC : CallKinds.VIRTUAL;
      // A void target gets no return instruction. Otherwise the result goes into ret, which takes
      // the next free number without advancing index, and is returned.
      if (targetNode.getReturnType().equals(TypeDescriptor.VOID)) {
        builder.emit(null, factory.createInvoke(builder.instructions.size(), args, result, CallSite.of(steps, targetNode.getReference(), kind), null), false);
      } else {
        final int ret = index;
        builder.emit(null, factory.createInvokeWithResult(builder.instructions.size(), ret, args, result, CallSite.of(steps, targetNode.getReference(), kind), null), false);
        builder.emit(null, factory.createReturn(builder.instructions.size(), ret, false), false);
      }
    }

    statements = new Statement[builder.instructions.size()];
    builder.instructions.toArray(statements);
    return new SyntheticMethodCode(callerNode, new StatementSequence(statements, callerNode, wrapper), statements, Summaries.empty(), parameters);
  }

  @Override
  public final boolean isIgnored(CallGraphNode caller, ClassInfo callee) { return false; }

  @Override
  public final ValueDefinitions wrap(CallGraphNode node) {
    return new ValueDefinitions(this.getSummary(node));
  }
}
