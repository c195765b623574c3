package org.lorlerix.analysis.ar.nodes;

public class BytesLiteral extends Literal {
}
