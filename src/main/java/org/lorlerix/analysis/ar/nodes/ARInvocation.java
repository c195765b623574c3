package org.lorlerix.analysis.ar.nodes;

/**
 * A node that runs other code: a call or an import.
 */
public abstract class ARInvocation extends AbstractRepresentationNode {
}
