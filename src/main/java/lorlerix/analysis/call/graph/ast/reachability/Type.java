package lorlerix.analysis.call.graph.ast.reachability;

/**
 * How NameGetter matches a function: by a line inside it, by its name, or by its body text.
 */
public enum Type {
    LINE, METHOD, DATA
}
