/*
 * PathStep printing as source(target), such as a(b), or source alone when target is null.
 */
package unnamed;

final public class SymbolEdge<T> extends PathStep<T> {

    public SymbolEdge(T source, T target) {
        super(source, target);
    }

    public final String toString() {
        String str = super.toString();

        if (second != null) {
            str += "(" + second + ")";
        }

        return str;
    }
}
