package org.lorlerix.analysis.ar.nodes;

public class BytesLiteral extends Literal {
    protected String value;

    public String getValue() {
        return value;
    }
}
