package unnamed;

/**
 * The dispatch of a bytecode call: a static call, a virtual (or interface) call, or a special call
 * (constructor, private or super method).
 */
public enum CallKinds implements CallKind {
    STATIC, VIRTUAL, SPECIAL
}
