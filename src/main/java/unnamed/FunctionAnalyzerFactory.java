/*
 * Builds a type-analysis context for a language and root folder, wraps it in a FunctionAnalyzer,
 * and runs that analyzer one file at a time. For each file, analyze seeds an initial state that
 * maps the name targeted by the file's first FileFunctionsInvocation to each of the given types.
 * That state goes into a map shared across the whole loop, and the file's entry node is then
 * analyzed against that map. Instances are built only through create, which turns the root File
 * into an absolute path string.
 */
package unnamed;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.FileFunctionIdentifier;
import org.lorlerix.analysis.ar.nodes.FileFunctionsInvocation;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

public final class FunctionAnalyzerFactory
{
    public final FunctionAnalyzer analyzer;

    final private TypeAnalysisContext engine;

    private FunctionAnalyzerFactory(final Language language,
                                    final String rootPath,
                                    final InvocationFilter filter,
                                    final Consumer<String> logger,
                                    final AnalysisParser parser,
                                    final Predicate<AnalysisNode> fallback)
    {
        this.engine = AbstractTypeAnalyzer.create(language, rootPath, filter, parser);

        this.analyzer = new FunctionAnalyzer(logger, engine, fallback);
    }

    public static FunctionAnalyzerFactory create(final Language language,
                                                 final File rootPath,
                                                 final InvocationFilter filter,
                                                 final Consumer<String> logger,
                                                 final AnalysisParser parser,
                                                 final Predicate<AnalysisNode> fallback)
    {
        // A null rootPath throws NullPointerException here, before any engine is built.
        return new FunctionAnalyzerFactory(
            language,
            rootPath.getAbsolutePath(),
            filter,
            logger,
            parser,
            fallback);
    }

    public final void analyze(final Map<ARFile, Set<ARType>> fileTypeMap)
    {
        final var files = fileTypeMap.keySet();
        // The map persists across loop iterations, so when the second file is analyzed the first
        // file's state is still in the map.
        final var map = new HashMap<ARFile, TypeAnalysisState>();

        for (final var file : files)
        {
            final var fileTypes = fileTypeMap.get(file);
            final var state = createInitialState(fileTypes, file);

            // If the analyzer has already put this file in the map during an earlier run, the
            // newly built state is discarded.
            map.putIfAbsent(file, state);

            analyzer.analyze(Collections.singleton(file.getEntry()), map);
        }
    }

    private static TypeAnalysisState createInitialState(final Set<ARType> types, final ARFile file)
    {
        final var state = TypeAnalysisState.empty();

        // findFirst().get() throws NoSuchElementException when the CFG has no
        // FileFunctionsInvocation, and the following cast throws ClassCastException when its
        // target is not a FileFunctionIdentifier.
        final var entry = (FileFunctionsInvocation) file.getCfg().stream().filter(node -> node instanceof FileFunctionsInvocation).findFirst().get();
        final var name = ((FileFunctionIdentifier) entry.getTarget()).getName();

        file.addNameToScope(name);

        // addMapping is called once per type, each time with a singleton set; an empty types set
        // leaves the name with no mapping.
        for (final var type : types)
        {
            state.addMapping(file, name, Collections.singleton(type));
        }

        return state;
    }
}
