package org.lorlerix.analysis.ar.nodes;

public class NoneLiteral extends Literal {
}
