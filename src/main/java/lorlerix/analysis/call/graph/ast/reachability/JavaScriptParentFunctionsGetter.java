/*
 * Collects the names of JavaScript functions that use a given identifier, within one script file.
 * findParents walks the parsed tree. For each Name equal to childFunction inside a function, it
 * hands that function's body text to a DATA-mode NameGetter over the same file. The NameGetter
 * finds the function with that body again and reports its name. The collected names, minus
 * childFunction itself, are the result.
 */
package lorlerix.analysis.call.graph.ast.reachability;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NodeVisitor;

import unnamed.EmptyMarker;
import unnamed.ScriptEdgeProvider;

public class JavaScriptParentFunctionsGetter implements NodeVisitor {

    private final AstRoot ast;
    private final String childFunction;
    private final String sourcePath;
    /**
     * Rebuilt by every findParents call, so one call's results do not carry into the next.
     */
    private Set<String> names;

    public JavaScriptParentFunctionsGetter(String childFunction, String sourcePath) {
        this.ast = ScriptEdgeProvider.parseScript(sourcePath);
        this.childFunction = childFunction;
        this.sourcePath = sourcePath;

    }

    public Set<String> findParents() {
        this.names = new HashSet<>();
        new EmptyMarker();
        this.ast.visit(this);
        return this.names;
    }

    @Override
    public boolean visit(AstNode astNode) {
        if (astNode instanceof Name) {
            Name name = (Name)astNode;
            if (name.getIdentifier().equals(this.childFunction)) {
                FunctionNode scopeFunction = astNode.getEnclosingFunction();
                // A top-level use has no enclosing function and adds nothing.
                if (scopeFunction == null) {
                    return true;
                }

                NameGetter finder;
                try {
                    String body = scopeFunction.getBody().toSource();
                    // The file's own directory serves as the project path, so an element path such
                    // as /src/app.js becomes app.js. The file is parsed again for every matching
                    // use.
                    String parent = (new File(this.sourcePath)).getParent();
                    finder = new NameGetter(body, this.sourcePath, "DATA", parent);
                } catch (Exception e) {
                    // the NameGetter constructor rethrows IOException without declaring it
                    if (e instanceof IOException) {
                        // A file that cannot be read or parsed skips only this use; any other
                        // exception propagates.
                        return true;
                    }
                    throw e;
                }

                Set<Element> callerNames;
                if ((callerNames = finder.find()) != null && callerNames.size() > 0) {
                    // Dropping childFunction keeps a recursive function from being listed as its
                    // own caller.
                    List<String> filteredCallerNames = callerNames.stream().map(Element::getName).filter((callerName) -> {
                        return !callerName.equals(this.childFunction);
                    }).collect(Collectors.toList());
                    this.names.addAll(filteredCallerNames);
                }

                return true;
            }

        }
        return true;
    }
}
