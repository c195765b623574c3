package org.lorlerix.analysis.ar.nodes;

public class StringLiteral extends Literal {
    protected String value;

    public String getValue() {
        return value;
    }
}
