package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The class-hierarchy call graph of an application whose main calls one library method directly
 * and hands another to a Supplier as a method reference (an invokedynamic) or concatenates
 * strings (an invokedynamic of no lambda), over the hierarchy CallGraphLoader makes of the
 * application and its library.
 */
class MethodCallGraphBuilderTest {

    @TempDir
    Path dir;

    @Test
    void buildsTheEdgesOfDirectCallsAndOfMethodReferences() throws Exception {
        assertEquals("a.App.main -> [l.Lib.m, l.Lib.n]",
                mainCallees("        l.Lib.m();\n        java.util.function.Supplier<String> s = l.Lib::n;\n"));
    }

    @Test
    void buildsTheEdgesOfAMethodThatConcatenatesStrings() throws Exception {
        assertEquals("a.App.main -> [l.Lib.m]", mainCallees("        l.Lib.m();\n        String s = \"v=\" + args.length;\n"));
    }

    private String mainCallees(String mainBody) throws Exception {
        Files.write(dir.resolve("Lib.java"), ("package l;\npublic class Lib {\n    public static void m() {\n    }\n\n"
                + "    public static String n() {\n        return \"n\";\n    }\n\n    public static void other() {\n    }\n}\n")
                .getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("App.java"), ("package a;\npublic class App {\n    public static void main(String[] args) {\n"
                + mainBody + "    }\n}\n").getBytes(StandardCharsets.UTF_8));
        compile("-d", dir.resolve("lib").toString(), dir.resolve("Lib.java").toString());
        compile("-d", dir.resolve("app").toString(), "-cp", dir.resolve("lib").toString(), dir.resolve("App.java").toString());
        ClassHierarchy cha = new CallGraphLoader().getHierarchy(dir.resolve("app") + File.pathSeparator + dir.resolve("lib"));
        ClassInfo app = cha.findClass(TypeDescriptor.of(ClassLoaderKind.APPLICATION, ClassNameParser.parse("a.App")));
        MethodNode main = app.getDeclaredMethods().stream().filter(m -> m.getName().toString().equals("main")).findFirst().get();

        MethodCallGraph graph = new MethodCallGraphBuilder().buildCallGraph(Collections.singleton(ImplementationResolver.wrapMethod(main)), cha);

        CallGraphView view = new CallGraphView(graph, graph);
        CallGraphNode root = view.getEntryNodes().iterator().next();
        Set<String> callees = new TreeSet<>();
        for (Iterator<?> successors = view.getOutgoingIterator(root); successors.hasNext(); ) {
            callees.add(((CallGraphNode) successors.next()).getName());
        }
        return root.getName() + " -> " + callees;
    }

    private static void compile(String... args) {
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
    }
}
