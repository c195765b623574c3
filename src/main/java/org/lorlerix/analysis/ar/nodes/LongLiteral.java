package org.lorlerix.analysis.ar.nodes;

public class LongLiteral extends Literal {
    protected long value;

    public long getValue() {
        return value;
    }
}
