/*
 * Rhino AST visitor that reports each call whose target source is exactly require, passing the
 * first argument's text without quotes and the call's line number to the callback. Returning true
 * lets Rhino visit every child, so nested require calls are reported as well.
 */
package unnamed;

import java.util.List;
import java.util.function.BiConsumer;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.NodeVisitor;

/**
 * Visit ast nodes and invoke callback upon require calls
 */
public class RequireCallVisitor implements NodeVisitor {

    private final BiConsumer<String, Integer> requireCallback;

    public RequireCallVisitor(BiConsumer<String, Integer> requireCallback) {
        this.requireCallback = requireCallback;
    }

    @Override
    public boolean visit(AstNode node) {
        if (node instanceof FunctionCall) {
            FunctionCall functionCall = (FunctionCall) node;
            String source = functionCall.getTarget().toSource();
            if (source.equals("require")) {
                List<AstNode> args = functionCall.getArguments();
                assert args.size() == 1;
                source = args.get(0).toSource();
                // Removes single quotes if any appear, otherwise double quotes, so 'fs' and "fs"
                // both give fs.
                source = source.contains("'") ? source.replace("'", "") : source.replace("\"", "");
                this.requireCallback.accept(source, node.getLineno());
            }
        }

        return true;
    }
}
