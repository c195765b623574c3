/*
 * Picks the calling context for calls made through a reflective handle. This applies to invoke or
 * newInstance calls whose first argument is a ValueRepresentation. It looks at the caller's
 * statement that supplies the argument array. If that array's allocation has a constant length
 * equal to the target's parameter count, the handle itself, wrapped, becomes the context. A length
 * that differs gives UnknownTarget.
 */
package unnamed;

public final class MethodHandleInvokeResolver implements TargetSelector {
  private static final NodeSet argSet;

  static {
    // Built from a one-element array whose only value is 0.
    argSet = NodeSetFactory.of(new int[1]);
  }

  @Override
  public final CallingContext resolveInvoke(CallGraphNode caller, CallSite call, MethodNode targetNode, CallArgument[] args) {
    if ((args == null) || (args.length == 0)) return null;

    final CallArgument handle = args[0];

    if ((handle instanceof ValueRepresentation) && (targetNode.getReference().equals(MethodHandleNodeHandler.invokeRef) || (isNewInstanceHandle(handle) && targetNode.getReference().equals(MethodHandleNodeHandler.newInstanceRef)))) {
      MethodCode summary = caller.getCode();
      final CallStatement[] targets = summary.getTargets(call);

      // With zero or several candidate statements the length check cannot be made, so the handle
      // is used as the context without it.
      if (targets.length != 1) return new Wrapper(args[0]);

      final ConstantTable types = summary.types;
      final MethodNode target = (MethodNode) ((ValueRepresentation) args[0]).method;
      final boolean isStatic = target.isStatic();
      final boolean newInst = isNewInstanceHandle(args[0]);

      // A non-static invoke whose receiver value, at index 1, is a constant gets no context.
      if (!newInst && (types.isConstant(targets[0].getValueIndex(1))) && !isStatic) return null;

      // Counts the parameters without the receiver slot; for example, an instance method with 3
      // slots expects 2 array elements.
      final int argCount = isStatic ? target.getSlotCount() : (target.getSlotCount() - 1);
      // The argument array is value index 1 for newInstance and index 2 for invoke, where index 1
      // holds the receiver.
      final int index = newInst ? 1 : 2;
      final int valueId = targets[0].getValueIndex(index);
      final Statement stmt = caller.getStatements().get(valueId);

      if (!(stmt instanceof AllocationStatement)) return new Wrapper(args[0]);

      final AllocationStatement branch;
      if (!(branch = (AllocationStatement) stmt).site.target.shape.isValid()) return null;

      final int typeIndex = branch.getValueIndex(0);

      try {
        if (types.getIntValue(typeIndex) == argCount) return new Wrapper(args[0]);
        return new UnknownTarget();
      } catch (IllegalArgumentException e) {
        return new Wrapper(args[0]);
      }
    }

    return null;
  }

  private static boolean isNewInstanceHandle(CallArgument handle) {
    return (handle instanceof ValueRepresentation) && ((ValueRepresentation) handle).owner.getDescriptor().equals(TypeDescriptor.CONSTRUCTOR);
  }

  @Override
  public final NodeSet getValueFlags(CallGraphNode node, CallSite call) {
    if (!(call.reference.equals(MethodHandleNodeHandler.invokeRef) || call.reference.equals(MethodHandleNodeHandler.newInstanceRef))) return NodeSets.EMPTY;
    return argSet;
  }
}
