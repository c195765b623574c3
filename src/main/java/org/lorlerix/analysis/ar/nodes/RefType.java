package org.lorlerix.analysis.ar.nodes;

/**
 * Stands for what a member expression refers to, resolved when written through.
 */
public class RefType extends ARType {
    private transient MemberExpression originalMemberExpression;

    public MemberExpression getOriginalMemberExpression() {
        return originalMemberExpression;
    }
}
