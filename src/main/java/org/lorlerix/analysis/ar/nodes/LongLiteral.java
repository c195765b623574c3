package org.lorlerix.analysis.ar.nodes;

public class LongLiteral extends Literal {
}
