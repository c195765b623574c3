/*
 * Parses JavaScript files with Rhino and routes edge queries by node type. parseScript comments
 * out shebang lines and parses in ES6 and IDE mode. Errors are recorded in an ErrorCollector
 * rather than thrown. Nodes whose method is a ScriptFunction get a FunctionEdgeProvider built for
 * that function. Other nodes go to a DefaultEdgeSource over the given class hierarchy scope.
 * isRoot and matchesEdge return constants.
 */
package unnamed;

import java.nio.file.Paths;
import java.util.Iterator;
import java.util.stream.Collectors;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstRoot;

public class ScriptEdgeProvider implements EdgeProvider {

    public static AstRoot parseScript(final String path) {
        // Shebang lines are commented out rather than removed, so line numbers in the parse tree
        // still match the file.
        final String content = String.join(System.lineSeparator(), HierarchyFactory
                .readLines(Paths.get(path)).stream().map(ScriptEdgeProvider::commentShebang).collect(Collectors.toList()));
        final ErrorCollector errorCollector = new ErrorCollector();

        CompilerEnvirons compilerEnvirons = null;
        (compilerEnvirons = new CompilerEnvirons()).setErrorReporter(errorCollector);
        // Lets reserved words appear where identifiers are expected.
        compilerEnvirons.setReservedKeywordAsIdentifier(true);
        compilerEnvirons.setIdeMode(true);
        compilerEnvirons.setLanguageVersion(Context.VERSION_ES6);
        final Parser parser = new Parser(compilerEnvirons, compilerEnvirons.getErrorReporter());

        return parser.parse(content, path, 1);
    }

    // Turns a shebang line into a comment so the parser accepts it
    private static String commentShebang(final String line) {
        if (line.startsWith("#!")) {
            return "//" + line;
        }
        return line;
    }

    private final EdgeSource delegate;
    
    public ScriptEdgeProvider(final ClassHierarchyScope scope) {
        this.delegate = new DefaultEdgeSource(scope);
    }

    private EdgeProvider pickDelegate(final CallGraphNode node) {
        if(node.getMethod() instanceof ScriptFunction) {
            final ScriptFunction scriptFunction = (ScriptFunction) node.getMethod();
            
            // A new provider is built on every call; nothing is cached.
            return new FunctionEdgeProvider(scriptFunction);
        }
        
        return this.delegate;
    }
    
    @Override
    public Iterator<AllocationSite> getAllocationSites(final CallGraphNode startNode) {
        if (startNode == null) {
            throw new IllegalArgumentException("node is null");
        }
        // A null node is rejected before dispatch, since pickDelegate would dereference it.
        return pickDelegate(startNode).getAllocationSites(startNode);
    }

    @Override
    public Iterator<CallSite> getCallSites(final CallGraphNode startNode) {
        if (startNode == null) {
            throw new IllegalArgumentException("node is null");
        }
        return pickDelegate(startNode).getCallSites(startNode);
    }

    @Override
    public final boolean isRoot(final CallGraphNode node) {
        return true;
    }

    @Override
    public boolean matchesEdge(final CallGraphNode toNode, final ClassInfo clazz) {
        return false; 
    }
}
