package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.ar.nodes.Literal;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;

/**
 * The parse of a Python file into its tree, through the Python parser of AnalysisParser and the
 * parser script shipped with the code.
 */
class PythonParserTest {

    @TempDir
    Path dir;

    private final File scripts = new File(PythonParserTest.class.getResource("/python_parser/ar_parser.py").getPath()).getParentFile();

    @Test
    void parsesTheFileIntoItsTreeWithScopesImportsAndConstructors() throws Exception {
        write(dir.resolve("lib.py"), "X = 1\n");
        Path source = write(dir.resolve("a.py"), "import lib\n\nclass C(object):\n    def __init__(self, v=2):\n        self.v = lib.X\n\n"
                + "def f(x, *rest, **named):\n    return C(x)\n\nf(1, key='v')\n");
        AnalysisParser parser = AnalysisParser.getParser(Language.Python);

        ARFile file = parser.parseFile(source.toString(), null, scripts);

        assertSame(file, parser.parseFile(dir.resolve("./a.py").toString(), null, scripts));
        ARMethod f = (ARMethod) file.getAccessibleType("f");
        assertEquals("[x]", f.getParameters().toString());
        assertEquals("rest named", f.getVarargs() + " " + f.getKwargs());
        ARMethod init = (ARMethod) file.getAccessibleType("C").getAccessibleType("__init__");
        assertTrue(init.isConstructor() && init.isInstanceMethod());
        assertTrue(init.getParent() instanceof ARClass && init.getParent().getParent() == file);
        assertEquals(dir.resolve("lib.py").toString(), ((Import) file.getBody().get(0)).getImportedFilepath());
        MethodInvocation call = (MethodInvocation) file.getBody().get(1);
        assertEquals("[key]", call.getNamedParameters().toString());
        assertTrue(call.getArguments().get(1) instanceof Literal);
        assertSame(file, call.getParent());
    }

    private static Path write(Path file, String text) throws IOException {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
