package org.lorlerix.analysis.ar.nodes;

public class BooleanLiteral extends Literal {
    protected boolean value;

    public boolean getValue() {
        return value;
    }
}
