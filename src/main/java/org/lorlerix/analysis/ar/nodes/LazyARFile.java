package org.lorlerix.analysis.ar.nodes;

import java.util.Objects;
import java.util.function.Function;

/**
 * A module an import names that is parsed only when the analysis needs it.
 */
public class LazyARFile extends LazyType {
    private transient ARInvocation importNode;
    private transient Function<String, ARFile> loader;
    private transient ARFile wrapped;

    @Override
    public boolean isReady() {
        return wrapped != null;
    }

    public ARType getWrapped() {
        return wrapped;
    }

    public ARInvocation getImportNode() {
        return importNode;
    }

    /**
     * Parses the module.
     */
    public void createArFile() {
        if (wrapped == null) {
            wrapped = loader.apply(name);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LazyARFile && Objects.equals(((LazyARFile) o).name, name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
