package org.lorlerix.analysis.ar.nodes;

public class BooleanLiteral extends Literal {
}
