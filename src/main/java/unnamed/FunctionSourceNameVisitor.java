/*
 * Walks the AST as soon as it is constructed and sets the given source name on every function
 * node; returning true lets the walk reach nested functions too.
 */
package unnamed;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.NodeVisitor;

public final class FunctionSourceNameVisitor implements NodeVisitor {

	private String source;

	public FunctionSourceNameVisitor(final AstNode root, final String source) {
		this.source = source;
		root.visit(this);
	}

	@Override
	public final boolean visit(final AstNode n) {
		if (n instanceof FunctionNode) {
			((FunctionNode) n).setSourceName(source);
		}
		return true;
	}

}
