package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * Parses a Python file by running the parser script (ar_parser.py of the parser folder) with the
 * Python of pythonPath; the script writes the file's tree as JSON. A file with a syntax error
 * makes the script fail with "SyntaxError" in its error output.
 */
public class PythonParser extends AnalysisParser {
    static final String PARSER_SCRIPT = "ar_parser.py";

    public String pythonPath = HierarchyFactory.pickByPlatform("python", "python3");
    /**
     * The folders the modules of the analysed code are imported from.
     */
    public List<String> sourceRoots = new ArrayList<>();
    private File parserDir;
    private final Consumer<String> logger;

    public PythonParser(File parserDir, Consumer<String> logger) {
        this.parserDir = parserDir;
        this.logger = logger != null ? logger : message -> {
        };
    }

    /**
     * The module of the file, parsed (once; then from the cache).
     */
    public ARFile loadFile(String filepath, String moduleName, List<String> sourceRoots) {
        return parseFile(filepath, null, null);
    }

    /**
     * Clears what analyses left on the parsed modules.
     */
    public void clear() {
        clearData();
    }

    /**
     * A class's __init__ is its constructor.
     */
    @Override
    protected void markConstructors(ARType parsed) {
        parsed.getDescendants().stream()
                .filter(node -> node instanceof ARMethod && node.getParent() instanceof ARClass)
                .forEach(node -> ((ARMethod) node).setConstructor("__init__".equals(((ARMethod) node).getName())));
    }

    @Override
    protected ARType parseNode(TypeKey typeKey, String importsJsonPath, File parserPath) {
        if (parserPath != null) {
            // the folder named last is kept for the modules the analyses load themselves
            parserDir = parserPath;
        }
        File dir = parserDir;
        try {
            File output = File.createTempFile("ar_file", ".json", new File(tempDir));
            try {
                commandRunner = new CommandRunner(pythonPath, logger);
                commandRunner.baseArgs = new java.util.LinkedList<>(Arrays.asList(new File(dir, PARSER_SCRIPT).getPath()));
                if (importsJsonPath != null && new File(importsJsonPath).isFile()) {
                    commandRunner.baseArgs.addAll(Arrays.asList("--imports", importsJsonPath));
                }
                commandRunner.runWithArgs(typeKey.filepath, output.getPath());
                String content = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
                return gson.fromJson(content, ARFile.class);
            } finally {
                output.delete();
            }
        } catch (IOException e) {
            throw new ParseFailedException("Couldn't parse " + typeKey.filepath, e);
        }
    }
}
