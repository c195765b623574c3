package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.DataFlowConnection;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.Return;
import org.lorlerix.analysis.ar.nodes.TypeInstance;

/**
 * The type analysis of a parsed Python file from an entry function: the types flow through
 * assignments, a constructor call, a method call on the object made and the value it returns.
 */
class FunctionAnalyzerFactoryTest {

    @TempDir
    Path dir;

    @Test
    void theTypeOfWhatAMethodOfAnObjectReturnsReachesTheCaller() throws Exception {
        Path source = dir.resolve("shapes.py");
        Files.write(source, ("class Box(object):\n    def open(self):\n        return Lid()\n\nclass Lid(object):\n    pass\n\n"
                + "def main():\n    box = Box()\n    return box.open()\n").getBytes(StandardCharsets.UTF_8));
        File scripts = new File(FunctionAnalyzerFactoryTest.class.getResource("/python_parser/ar_parser.py").getPath()).getParentFile();
        AnalysisParser parser = AnalysisParser.getParser(Language.Python);
        ARFile file = parser.parseFile(source.toString(), null, scripts);
        ARMethod main = (ARMethod) file.getAccessibleType("main");

        FunctionAnalyzerFactory.create(Language.Python, dir.toFile(), new AllowAllTypeFilter(), message -> {
        }, parser, node -> false).analyze(Collections.singletonMap(file, Collections.singleton(main)));

        Return returned = (Return) main.getBody().get(1);
        MethodInvocation open = (MethodInvocation) returned.getChildren().get(0);
        Set<ARType> types = open.getOutDataPorts().get(0).getConnections().stream().map(DataFlowConnection::getData)
                .flatMap(Set::stream).collect(Collectors.toSet());
        assertEquals(1, types.size(), types.toString());
        ARType lid = types.iterator().next();
        assertEquals(file.getAccessibleType("Lid"), ((TypeInstance) lid).getWrapped());
    }
}
