/*
 * Turns source files, or single types inside them, into node trees by handing the actual parsing
 * to a language-specific subclass, and caches each result under a key whose path has been
 * canonicalised. One parser per language lives in a static map and is created on first request;
 * creation calls reset, which builds the cache, visitor and recorder that parse relies on. parse
 * looks the key up in the cache and, on a miss, calls parseNode; whole-file results then go
 * through analyze. Failures are sorted into syntax errors, plain runtime errors or
 * ParseFailedException.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.BooleanLiteral;
import org.lorlerix.analysis.ar.nodes.BytesLiteral;
import org.lorlerix.analysis.ar.nodes.CompositeExpression;
import org.lorlerix.analysis.ar.nodes.DefaultAssignment;
import org.lorlerix.analysis.ar.nodes.FloatLiteral;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.ar.nodes.ImportAll;
import org.lorlerix.analysis.ar.nodes.Literal;
import org.lorlerix.analysis.ar.nodes.LongLiteral;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.NoneLiteral;
import org.lorlerix.analysis.ar.nodes.Return;
import org.lorlerix.analysis.ar.nodes.StringLiteral;
import org.lorlerix.analysis.ar.nodes.TypeIdentifier;
import org.lorlerix.analysis.ar.nodes.UnpackArgument;

public abstract class AnalysisParser {
    private static final String SYNTAX_ERROR_TYPE = "SyntaxError";
    /**
     * Filled lazily by getOrCreateParser and never emptied; resetAll walks every parser stored
     * here.
     */
    private static final Map<Language, AnalysisParser> parsers;

    static {
        parsers = new HashMap<>();
    }

    /**
     * Static and shared by every parser; getOrCreateParser overwrites it whenever it is given a
     * non-null directory, even if the requested parser already exists.
     */
    protected static String tempDir = FileUtils.getTempDirectory().getAbsolutePath();
    /**
     * The JSON read back from the external parser carries a "literalType" field that selects the
     * Literal subclass and a "node_type" field that selects the node subclass. FILE, CLASS and
     * METHOD are registered on both ARType and AbstractRepresentationNode so that fields declared
     * as either base type deserialize to the right class.
     */
    protected final Gson gson = new GsonBuilder().registerTypeAdapterFactory(RuntimeTypeAdapterFactory.of(Literal.class, "literalType")
            .registerSubtype(LongLiteral.class, "INT")
            .registerSubtype(StringLiteral.class, "STR")
            .registerSubtype(BytesLiteral.class, "BYTES")
            .registerSubtype(BooleanLiteral.class, "BOOL")
            .registerSubtype(NoneLiteral.class, "NONE")
            .registerSubtype(FloatLiteral.class, "FLOAT"))
            .registerTypeAdapterFactory(RuntimeTypeAdapterFactory.of(ARType.class, "node_type")
                    .registerSubtype(ARFile.class, "FILE")
                    .registerSubtype(ARClass.class, "CLASS")
                    .registerSubtype(ARMethod.class, "METHOD"))
            .registerTypeAdapterFactory(RuntimeTypeAdapterFactory.of(AbstractRepresentationNode.class, "node_type")
                    .registerSubtype(ARFile.class, "FILE")
                    .registerSubtype(ARMethod.class, "METHOD")
                    .registerSubtype(ARClass.class, "CLASS")
                    .registerSubtype(Literal.class, "LITERAL")
                    .registerSubtype(Identifier.class, "IDENTIFIER")
                    .registerSubtype(Assignment.class, "ASSIGNMENT")
                    .registerSubtype(DefaultAssignment.class, "DEFAULT_ASSIGNMENT")
                    .registerSubtype(UnpackArgument.class, "UNPACK_ARG")
                    .registerSubtype(Import.class, "IMPORT")
                    .registerSubtype(ImportAll.class, "IMPORT_ALL")
                    .registerSubtype(MemberExpression.class, "MEMBER_EXPRESSION")
                    .registerSubtype(CompositeExpression.class, "COMPOSITE")
                    .registerSubtype(Return.class, "RETURN")
                    .registerSubtype(MethodInvocation.class, "METHOD_INVOCATION")
                    .registerSubtype(TypeIdentifier.class, "TYPE_IDENTIFIER")).create();
    private final Tracker tracker = new Tracker();
    /**
     * Replaced on every reset, so entries from before a reset are no longer visible to parse or
     * clearData.
     */
    protected Cache<TypeKey, ARType> cache = CacheBuilder.newBuilder().concurrencyLevel(1).build();
    protected CommandRunner commandRunner;
    private AnalysisRecorder recorder;
    private NodeVisitor visitor = new NodeVisitor();
    public ResourceExtractor loader;

    /**
     * Uses the current temp directory and no logger; a parser already created for the language is
     * returned unchanged.
     */
    public static synchronized AnalysisParser getParser(Language language) {
        return getOrCreateParser(language, null, null);
    }

    /**
     * Only the first call for a language builds the parser, so the logger from later calls is
     * ignored.
     */
    public static AnalysisParser getOrCreateParser(Language language, String tempDir, Consumer<String> logger) {
        if (tempDir != null) {
            AnalysisParser.tempDir = tempDir;
        }

        if (parsers.containsKey(language) == false) {
            AnalysisParser parser = createParser(language, logger);
            parsers.put(language, parser);
        }
        return parsers.get(language);
    }

    /**
     * Java has no case and ends in UnsupportedOperationException. reset is called right away
     * because the recorder stays null until it runs.
     */
    private static AnalysisParser createParser(Language language, Consumer<String> logger) {
        switch (language) {
            case DotNet:
                DotNetParser dotNetParser = new DotNetParser(dotNetDir(), logger);
                dotNetParser.reset();
                return dotNetParser;

            case Python:
                PythonParser pythonParser = new PythonParser(pythonDir(), logger);
                pythonParser.reset();
                return pythonParser;

            default:
                throw new UnsupportedOperationException("Unsupported language " + language);
        }
    }

    public static void resetAll() {
        parsers.values().forEach(AnalysisParser::reset);
    }

    /**
     * Both paths are relative to the working directory; the second is returned without checking
     * that it exists.
     */
    private static File dotNetDir() {
        Path dotNetDir = Paths.get("../../dotNet/DotnetPrioritize/PrioritizeArParser");
        if (Paths.get(dotNetDir.toString(), "PrioritizeArParser.csproj").toFile().exists()) {
            return dotNetDir.toFile();
        }
        return Paths.get("../dotNet/DotnetPrioritize/PrioritizeArParser").toFile();
    }

    /**
     * Like dotNetDir: "../python" is used when run.bat is found there, otherwise
     * "../python/python" is returned unchecked.
     */
    private static File pythonDir() {
        Path pyDir = Paths.get("..", "python");
        if (Paths.get(pyDir.toString(), "run.bat").toFile().exists()) {
            return pyDir.toFile();
        }
        return Paths.get("..", "python", "python").toFile();
    }

    public Tracker getTracker() {
        return tracker;
    }

    /**
     * reset calls getTracker, so a subclass that overrides it gives the recorder its own tracker
     * instead of this class's field.
     */
    public void reset() {
        cache = CacheBuilder.newBuilder().concurrencyLevel(1).build();
        visitor = new NodeVisitor();
        recorder = new AnalysisRecorder(getTracker());
    }

    public final ARFile parseFile(String path, final String importsJsonPath, final File parserPath) {
        return (ARFile) parse(new FileKey(path), importsJsonPath, parserPath);
    }

    /**
     * The canonical path is computed outside the try, so an IOException there escapes as the
     * RuntimeException from canonicalPath rather than as ParseFailedException.
     */
    public final ARType parse(TypeKey typeKey, final String importsJsonPath, final File parserPath) {
        if (Strings.isNullOrEmpty(typeKey.filepath)) {
            throw new InvalidFilepathException("Filepath cannot be null or empty");
        }
        String path = canonicalPath(typeKey.filepath);
        // The cache lookup uses a copy that carries the canonical path, e.g. "src/../A.cs" becomes
        // the absolute path of "A.cs", instead of the caller's key.
        final TypeKey finalTypeKey = typeKey.copy();
        finalTypeKey.filepath = path;
        try {
            // The loader runs only on a cache miss. Only whole-file results are analyzed here; a
            // single type returned as ARClass is not, so a subclass that needs it must analyze it
            // itself.
            return cache.get(finalTypeKey, () -> {
                ARType parsed = parseNode(finalTypeKey, importsJsonPath, parserPath);
                if (parsed instanceof ARFile) {
                    analyze((ARFile) parsed);
                }

                return parsed;
            });
        } catch (final Exception e) {
            // Guava wraps whatever the loader throws, so the cause is checked: a failed command
            // whose output mentions "SyntaxError" becomes SyntaxErrorException.
            if (e.getCause() != null &&
                    e.getCause() instanceof CommandFailedException &&
                    ((CommandFailedException) e.getCause()).output.contains(SYNTAX_ERROR_TYPE)) {
                throw new SyntaxErrorException(typeKey.filepath, e);
            }

            // Any other unchecked cause, apart from CommandFailedException, is rethrown wrapped in
            // a plain RuntimeException.
            if (e.getCause() instanceof RuntimeException && !(e.getCause() instanceof CommandFailedException)) {
                throw new RuntimeException(e.getCause());
            }
            // Everything else, including a failed command with no syntax error or a checked
            // exception from parseNode, ends here; the message names the type for assembly keys
            // and "FILE" for all other keys.
            throw new ParseFailedException(
                    String.format(
                            "Couldn't parse file at %s. Details = %s, TypeKey = %s",
                            typeKey.filepath,
                            e.getMessage(),
                            typeKey instanceof AssemblyTypeKey ? ((AssemblyTypeKey) typeKey).typeName : "FILE"),
                    e);
        }
    }

    private static String canonicalPath(String path) {
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            throw new RuntimeException("Couldn't find canonical path for given filepath: " + path, e);
        }
    }

    /**
     * Steps run in this order: visitor pass, recording, constructor marking, then initCfg on every
     * descendant type before the file itself.
     */
    protected final void analyze(final ARFile parsed) {
        parsed.accept(visitor, null);
        recorder.record(parsed);
        markConstructors(parsed);
        parsed.getDescendants().forEach(node -> {
            if (node instanceof ARType) {
                ((ARType) node).initCfg();
            }
        });
        parsed.initCfg();
    }

    /**
     * Called by analyze with the whole parsed file, after the recorder has seen it.
     */
    protected abstract void markConstructors(ARType parsed);

    /**
     * Receives the key with its path already canonicalised; whatever it returns is what parse
     * caches for that key.
     */
    protected abstract ARType parseNode(TypeKey typeKey, String importsJsonPath, File parserPath);

    /**
     * Only affects types currently in the cache, and each is cleared in place.
     */
    public final void clearData() {
        this.cache.asMap().forEach((key, type) -> type.clearData());
    }
}
