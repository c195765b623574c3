package org.lorlerix.analysis.ar.nodes;

public class FloatLiteral extends Literal {
}
