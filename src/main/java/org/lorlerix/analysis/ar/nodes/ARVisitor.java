package org.lorlerix.analysis.ar.nodes;

/**
 * Visits one node; the methods of the specific kinds fall back to the general one.
 */
public class ARVisitor {
    public Object visit(AbstractRepresentationNode node, Object context) {
        return null;
    }

    public Object visit(UnpackArgument node, Object context) {
        return visit((AbstractRepresentationNode) node, context);
    }

    public Object visit(ImportAllReceiver node, Object context) {
        return visit((AbstractRepresentationNode) node, context);
    }

    public Object visit(ReturnFile node, Object context) {
        return visit((AbstractRepresentationNode) node, context);
    }

    public Object visit(MemberExpression node, Object context) {
        return visit((AbstractRepresentationNode) node, context);
    }

    public Object visit(Return node, Object context) {
        return visit((AbstractRepresentationNode) node, context);
    }

    public Object visit(Literal node, Object context) {
        return visit((AbstractRepresentationNode) node, context);
    }

    public Object visit(Identifier node, Object context) {
        return visit((AbstractRepresentationNode) node, context);
    }

    public Object visit(TypeIdentifier node, Object context) {
        return visit((Identifier) node, context);
    }

    public Object visit(MethodInvocation node, Object context) {
        return visit((AbstractRepresentationNode) node, context);
    }

    public Object visit(DefaultAssignment node, Object context) {
        return visit((Assignment) node, context);
    }

    public Object visit(Assignment node, Object context) {
        return visit((AbstractRepresentationNode) node, context);
    }

    public Object visit(ARClass node, Object context) {
        return visit((AbstractRepresentationNode) node, context);
    }
}
