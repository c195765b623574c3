package unnamed;

/**
 * A function of a script, as a method of the call graph.
 */
public interface ScriptFunction extends MethodNode {
}
