package unnamed;

import com.ibm.wala.ipa.callgraph.Entrypoint;
import com.ibm.wala.ipa.callgraph.impl.DefaultEntrypoint;

/**
 * An entry that calls the method with arguments of its declared types.
 */
public final class EntryMethodWrapper implements EntryMethod {
    private final Entrypoint entrypoint;

    public EntryMethodWrapper(MethodInfo method) {
        this.entrypoint = new DefaultEntrypoint(method.method, method.method.getClassHierarchy());
    }

    @Override
    public Entrypoint getEntrypoint() {
        return entrypoint;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntryMethodWrapper && entrypoint.equals(((EntryMethodWrapper) o).entrypoint);
    }

    @Override
    public int hashCode() {
        return entrypoint.hashCode();
    }
}
