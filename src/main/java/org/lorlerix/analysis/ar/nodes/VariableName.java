package org.lorlerix.analysis.ar.nodes;

/**
 * The name under which a type gives out a value (such as the return value of a method).
 */
public final class VariableName {
    private String name;

    public VariableName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
