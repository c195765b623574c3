package org.lorlerix.analysis.ar.nodes;

public class FloatLiteral extends Literal {
    protected double value;

    public double getValue() {
        return value;
    }
}
