package org.lorlerix.analysis.ar.nodes;

/**
 * Stands for what a member expression refers to, resolved when written through.
 */
public class RefType extends ARType {
    private final transient MemberExpression originalMemberExpression;

    public RefType(MemberExpression originalMemberExpression) {
        this.originalMemberExpression = originalMemberExpression;
        this.name = originalMemberExpression.getMember();
        this.parent = originalMemberExpression.getParent();
    }

    public MemberExpression getOriginalMemberExpression() {
        return originalMemberExpression;
    }
}
