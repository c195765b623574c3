/*
 * Finds functions in a parsed JavaScript file and describes them as Element values. The
 * constructor parses the file and fixes the mode. LINE keeps functions whose line span holds the
 * target line, METHOD keeps functions with the given name, and DATA keeps functions whose body
 * text matches the given text. find() visits the tree to collect matches, then innermostFunctions
 * drops enclosing functions so that nested matches reduce to the innermost ones. Subclasses may
 * override matchesNormalized to change how DATA bodies compare.
 */
package lorlerix.analysis.call.graph.ast.reachability;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import lombok.SneakyThrows;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.NodeVisitor;

import unnamed.EmptyMarker;
import unnamed.HierarchyFactory;
import unnamed.ScriptEdgeProvider;

public class NameGetter implements NodeVisitor {
    private Set<FunctionNode> matches;
    protected AstRoot ast;
    protected String method;
    protected Type type;
    protected String path;

    public NameGetter() {
    }

    @SneakyThrows
    public NameGetter(String functionStart, String jsPath, String type, String projectPath) {
        this.ast = ScriptEdgeProvider.parseScript((new File(jsPath)).getCanonicalPath());
        this.method = functionStart;
        // Type.valueOf throws IllegalArgumentException for a mode name that is not a constant.
        this.type = Type.valueOf(type);
        // Parsing uses the canonical path, but the stored path is the given jsPath made relative
        // to projectPath.
        this.path = relativize(jsPath, projectPath);
    }

    protected static String relativize(String absolutePath, String baseDirectory) {
        File file = new File(absolutePath);
        // URI relativization: for an existing directory /p and a file /p/src/a.js this yields
        // src/a.js. A file outside the base comes back as its full path.
        return (new File(baseDirectory)).toURI().normalize().relativize(file.toURI().normalize()).getPath();
    }

    public Set<Element> find() {
        this.matches = new HashSet<>();
        new EmptyMarker();
        this.ast.visit(this);
        return this.innermostFunctions(this.matches);
    }

    private Set<Element> innermostFunctions(Set<FunctionNode> matchedFunctions) {
        Set<FunctionNode> internal = new HashSet<>();

        for (FunctionNode node : matchedFunctions) {
            String baseLine = String.valueOf(node.getBaseLineno());
            // The first node, and any node whose start line as text equals the target, is kept
            // without the containment test.
            if (internal.size() != 0 && !this.method.equals(baseLine)) {
                FunctionNode replacement = null;
                boolean shouldAdd = true;

                for (FunctionNode iFn : internal) {
                    // Example: spans 1–20 and 5–10 end as {5–10} in either order. If 5–10 comes
                    // after 1–20, it replaces 1–20; if 1–20 comes after 5–10, the second test
                    // refuses it.
                    if (node.getBaseLineno() >= iFn.getBaseLineno() && node.getEndLineno() <= iFn.getEndLineno()) {
                        replacement = iFn;
                        break;
                    }

                    if (iFn.getBaseLineno() >= node.getBaseLineno() && iFn.getEndLineno() <= node.getEndLineno()) {
                        shouldAdd = false;
                    }
                }

                if (shouldAdd) {
                    internal.add(node);
                }

                if (replacement != null) {
                    internal.remove(replacement);
                    internal.add(node);
                }
            } else {
                internal.add(node);
            }
        }

        Set<Element> elements = null;
        if (internal.size() > 0) {
            elements = new HashSet<>();

            for (FunctionNode node : internal) {
                elements.add(new Element(node.getName(), node.getBaseLineno(), node.getEndLineno(), node.getBody().toSource(), node.getBody().toSource(), this.path));
            }
        }

        // Returns null, not an empty set, when nothing matched, and callers check for that.
        return elements;
    }

    @Override
    public boolean visit(AstNode astNode) {
        if (astNode instanceof FunctionNode) {
            FunctionNode fn = (FunctionNode)astNode;
            if (this.type.equals(Type.LINE)) {
                int startLine = fn.getBaseLineno();
                int endLine = fn.getEndLineno();
                // A non-numeric target throws NumberFormatException in LINE mode.
                int targetLine = new Integer(this.method);
                if (startLine <= targetLine && endLine >= targetLine) {
                    this.matches.add(fn);
                }
            } else if (this.type.equals(Type.METHOD)) {
                if (fn.getName().equals(this.method)) {
                    this.matches.add(fn);
                }
            } else if (this.type.equals(Type.DATA)) {
                String body = fn.getBody().toSource();
                // DATA targets of ten characters or fewer match nothing. Exact and normalized
                // matches both land in the same set, so a function is kept once.
                if (this.method.length() > 10) {
                    if (body.equals(this.method)) {
                        this.matches.add(fn);
                    }

                    if (this.matchesNormalized(this.method, body)) {
                        this.matches.add(fn);
                    }
                }
            }
        }

        return true;
    }

    protected boolean matchesNormalized(String method1, String method2) {
        return HierarchyFactory.normalize(method1).equals(HierarchyFactory.normalize(method2));
    }

}
