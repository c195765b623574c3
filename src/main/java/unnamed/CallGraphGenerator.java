package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.Assignment;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.InfixExpression;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.ParenthesizedExpression;
import org.mozilla.javascript.ast.PropertyGet;
import org.mozilla.javascript.ast.StringLiteral;
import org.mozilla.javascript.ast.VariableInitializer;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;

/**
 * Builds the call graph of a set of JavaScript files. Each file is parsed through
 * JavaScriptAstLoader, so node lines are those of the original file. The nodes are the top-level
 * code of each file and its functions; a function is known by its own name and by the variable
 * or property it is assigned to. A call is resolved by the name it calls to every function known
 * by that name (a field-based call graph), a require call to the top-level code of the file it
 * loads. A file that does not parse is logged and passed over.
 */
public final class CallGraphGenerator {
    private final ViaLogger logger = ViaLogger.getInstance();
    private final File libraryDir;
    private final Set<File> mains;
    private final Set<File> files;
    /** the top-level code of each parsed file, by canonical file */
    private final Map<File, JsFunction> scripts = new LinkedHashMap<>();
    private final List<JsFunction> functions = new ArrayList<>();
    /** a name a function is called by, to the names it stands for (its own name among them) */
    private final Map<String, Set<String>> aliases = new HashMap<>();

    CallGraphGenerator(File libraryDir, Set<File> mains, Set<File> files) {
        this.libraryDir = libraryDir;
        this.mains = mains;
        this.files = files;
    }

    /**
     * Parses the files and returns the top-level code of the mains that parsed.
     */
    public Set<CallGraphNode> getEntryMethods() {
        if (scripts.isEmpty()) {
            files.forEach(this::parse);
        }
        Set<CallGraphNode> entries = new LinkedHashSet<>();
        for (File main : mains) {
            JsFunction script = scripts.get(canonical(main));
            if (script != null) {
                entries.add(script);
            }
        }
        return entries;
    }

    /**
     * @param entries       the nodes the graph starts from
     * @param progress      told of each file parsed, may be null
     * @param reachableOnly keeps only the nodes reached from the entries
     */
    public CallGraph generate(Set<CallGraphNode> entries, ProgressListener progress, boolean reachableOnly) throws CallGraphException {
        if (entries.isEmpty()) {
            throw new CallGraphException("No entry file could be parsed: " + mains);
        }
        Map<CallGraphNode, Map<CallSite, Set<CallGraphNode>>> edges = new LinkedHashMap<>();
        for (JsFunction function : functions) {
            Map<CallSite, Set<CallGraphNode>> targets = new LinkedHashMap<>();
            for (CallSite call : function.calls) {
                targets.put(call, resolve(function, call));
            }
            edges.put(function, targets);
        }
        if (progress != null) {
            progress.advanceStep(files.size());
        }
        if (reachableOnly) {
            Set<CallGraphNode> reached = new HashSet<>(entries);
            ArrayDeque<CallGraphNode> queue = new ArrayDeque<>(entries);
            while (!queue.isEmpty()) {
                for (Set<CallGraphNode> targets : edges.get(queue.poll()).values()) {
                    for (CallGraphNode target : targets) {
                        if (reached.add(target)) {
                            queue.add(target);
                        }
                    }
                }
            }
            edges.keySet().retainAll(reached);
        }
        return new Graph(edges, entries);
    }

    private Set<CallGraphNode> resolve(JsFunction caller, CallSite site) {
        Call call = (Call) site;
        Set<CallGraphNode> targets = new LinkedHashSet<>();
        if (call.target != null) {
            targets.add(call.target);
            return targets;
        }
        if (call.required != null) {
            File file = resolveRequire(caller.file.getParentFile(), call.required);
            if (file != null && scripts.containsKey(file)) {
                targets.add(scripts.get(file));
            }
            return targets;
        }
        Set<String> names = aliases.getOrDefault(call.name, Collections.singleton(call.name));
        for (JsFunction function : functions) {
            if (!function.isScript() && names.contains(function.name)) {
                targets.add(function);
            }
        }
        return targets;
    }

    /**
     * The file a require of name loads from dir: a relative name as a file (".js" added when
     * missing) or a folder's index.js, a package name as the main file of the package in the
     * nearest node_modules folder.
     */
    private File resolveRequire(File dir, String name) {
        try {
            if (name.startsWith("./") || name.startsWith("../") || name.startsWith("/")) {
                File file = name.startsWith("/") ? new File(name) : new File(dir, name);
                if (!file.exists() && new File(file.getPath() + ".js").exists()) {
                    file = new File(file.getPath() + ".js");
                }
                if (file.isDirectory()) {
                    file = new File(file, "index.js");
                }
                return file.isFile() ? file.getCanonicalFile() : null;
            }
            for (File current = dir; current != null; current = current.getParentFile()) {
                File packageDir = new File(new File(current, "node_modules"), name);
                if (packageDir.isDirectory()) {
                    File main = NodeModuleUtils.resolveMainFile(packageDir, false);
                    return main == null ? null : main.getCanonicalFile();
                }
            }
        } catch (IOException | RuntimeException e) {
            logger.log("Failed to resolve require of " + name + " in " + dir + ": " + e.getMessage());
        }
        return null;
    }

    private void parse(File source) {
        File file = canonical(source);
        AstRoot ast;
        try {
            File transpiled = new File(file.getParentFile(), file.getName().replace(".js", "_transpiled.js"));
            ast = JavaScriptAstLoader.parseFile(file, transpiled, libraryDir);
        } catch (Exception e) {
            logger.error(MessageCode.EUA110, file.getPath(), "The file is passed over, it could not be parsed: " + file + " " + e.getMessage());
            return;
        }
        JsFunction script = new JsFunction(file, "", 0, Integer.MAX_VALUE);
        scripts.put(file, script);
        functions.add(script);
        Map<FunctionNode, JsFunction> byNode = new HashMap<>();
        ast.visit(node -> {
            if (node instanceof FunctionNode) {
                FunctionNode fn = (FunctionNode) node;
                // the module wrapper's functions lie on line 0: their code is the file's top level
                if (fn.getLineno() == 0) {
                    byNode.put(fn, script);
                } else {
                    String name = nameOf(fn);
                    JsFunction function = new JsFunction(file, name == null ? "" : name, fn.getLineno(), fn.getEndLineno());
                    byNode.put(fn, function);
                    functions.add(function);
                    addAlias(name, name);
                    if (name == null) {
                        // a function passed on without a name (a callback) counts as called by
                        // the function it is written in
                        JsFunction enclosing = byNode.getOrDefault(fn.getEnclosingFunction(), script);
                        enclosing.calls.add(new Call(null, fn.getLineno(), null, function));
                    }
                }
            } else if (node instanceof FunctionCall) {
                FunctionCall call = (FunctionCall) node;
                String name = lastName(call.getTarget());
                FunctionNode enclosing = node.getEnclosingFunction();
                JsFunction caller = enclosing == null ? script : byNode.getOrDefault(enclosing, script);
                if (name != null) {
                    String required = null;
                    if ("require".equals(name) && call.getTarget() instanceof Name && call.getArguments().size() == 1
                            && call.getArguments().get(0) instanceof StringLiteral) {
                        required = ((StringLiteral) call.getArguments().get(0)).getValue();
                    }
                    caller.calls.add(new Call(name, node.getLineno(), required, null));
                }
            } else if (node instanceof Name && isAssignedValue(node)) {
                addAlias(lastName(assignedTo(node)), ((Name) node).getIdentifier());
            }
            return true;
        });
    }

    private void addAlias(String name, String target) {
        if (name != null && target != null && !name.isEmpty()) {
            aliases.computeIfAbsent(name, k -> new HashSet<>(Collections.singleton(k))).add(target);
        }
    }

    /**
     * A function's own name, else the name of the variable or property it is assigned to.
     */
    private static String nameOf(FunctionNode fn) {
        if (fn.getFunctionName() != null) {
            return fn.getName();
        }
        return isAssignedValue(fn) ? lastName(assignedTo(fn)) : null;
    }

    private static boolean isAssignedValue(AstNode node) {
        AstNode parent = node.getParent();
        return parent instanceof Assignment && ((Assignment) parent).getRight() == node
                || parent instanceof VariableInitializer && ((VariableInitializer) parent).getInitializer() == node
                || parent instanceof ObjectProperty && ((ObjectProperty) parent).getRight() == node;
    }

    private static AstNode assignedTo(AstNode value) {
        AstNode parent = value.getParent();
        if (parent instanceof Assignment) {
            return ((Assignment) parent).getLeft();
        }
        if (parent instanceof VariableInitializer) {
            return ((VariableInitializer) parent).getTarget();
        }
        return ((ObjectProperty) parent).getLeft();
    }

    /**
     * The name an expression ends in: "f" for f, a.f, a["f"] and (0, a.f).
     */
    private static String lastName(AstNode node) {
        if (node instanceof Name) {
            return ((Name) node).getIdentifier();
        }
        if (node instanceof PropertyGet) {
            return ((PropertyGet) node).getProperty().getIdentifier();
        }
        if (node instanceof StringLiteral) {
            return ((StringLiteral) node).getValue();
        }
        if (node instanceof ParenthesizedExpression) {
            return lastName(((ParenthesizedExpression) node).getExpression());
        }
        if (node instanceof InfixExpression && node.getType() == Token.COMMA) {
            return lastName(((InfixExpression) node).getRight());
        }
        return null;
    }

    static File canonical(File file) {
        return new File(HierarchyFactory.resolvePath(file.getPath()));
    }

    /**
     * A function of a file, or the file's top-level code (name "", lines 0 to Integer.MAX_VALUE).
     */
    static final class JsFunction implements CallGraphNode {
        final File file;
        final String name;
        final int startLine;
        final int endLine;
        final List<CallSite> calls = new ArrayList<>();

        JsFunction(File file, String name, int startLine, int endLine) {
            this.file = file;
            this.name = name;
            this.startLine = startLine;
            this.endLine = endLine;
        }

        boolean isScript() {
            return startLine == 0;
        }

        @Override
        public Iterator<CallSite> callSites() {
            return calls.iterator();
        }

        @Override
        public String getName() {
            return isScript() ? file.getPath() : file.getPath() + ":" + (name.isEmpty() ? "<anonymous>" : name);
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    /**
     * A call in a function: the name it calls, its line, for a require call the module name, and
     * for a function written in place the function itself.
     */
    static final class Call extends CallSite {
        final int line;
        final String required;
        final JsFunction target;

        Call(String name, int line, String required, JsFunction target) {
            this.name = name;
            this.line = line;
            this.required = required;
            this.target = target;
        }
    }

    private static final class Graph implements CallGraph {
        private final Map<CallGraphNode, Map<CallSite, Set<CallGraphNode>>> edges;
        private final Set<CallGraphNode> entries;

        Graph(Map<CallGraphNode, Map<CallSite, Set<CallGraphNode>>> edges, Set<CallGraphNode> entries) {
            this.edges = edges;
            this.entries = entries;
        }

        public Collection<CallGraphNode> getEntryNodes() {
            return entries;
        }

        @Override
        public Set<CallGraphNode> getSuccessorsVia(CallGraphNode node, CallSite callSite) {
            return edges.getOrDefault(node, Collections.emptyMap()).getOrDefault(callSite, Collections.emptySet());
        }

        @Override
        public Iterator<CallGraphNode> iterator() {
            return edges.keySet().iterator();
        }
    }
}
