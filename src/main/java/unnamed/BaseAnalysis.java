package unnamed;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

public final class BaseAnalysis extends AnalysisBase
{
    private static String baseName = "base";

    private final String rootPath;

    /**
     * With this constructor rootPath stays null, and parseFile and parseType pass that null to the
     * parser.
     */
    public BaseAnalysis()
    {
        super(new AnalysisConfig(), new ResultCollector());

        this.rootPath = null;
    }

    public BaseAnalysis(final String rootPath, final InvocationFilter invocationFilter)
    {
        super(invocationFilter, new ResultCollector());

        this.rootPath = rootPath;
    }

    @Override
    public final String getBaseName()
    {
        return baseName;
    }

    @Override
    public final Set<ARFile> getAllFiles()
    {
        // Every cached file is parsed again on each call; results are gathered into a set, so
        // duplicate parses collapse only if ARFile equality says so.
        return ArtifactRegistry.cache
            .getFiles()
            .stream()
            .map(file -> parseFile(file.getAbsolutePath()))
            .collect(Collectors.toSet());
    }

    @Override
    public final boolean filterType(final TypeAnalysisState current,
                                    final ARInvocation invocation,
                                    final ARType type)
    {
        // File types are always passed through here; only other types reach the configured filter.
        if (type instanceof ARFile)
        {
            return true;
        }
        else
        {
            // The argument order differs from this method's: the filter takes the type before the
            // invocation.
            return getFilter().filterType(current, type, invocation);
        }
    }

    @Override
    public final ARFile parseFile(String filePath)
    {
        return AnalysisParser.getParser(Language.DotNet)
            .parseFile(filePath, rootPath, null);
    }

    @Override
    public final ARType parseType(String filePath, String name)
    {
        return AnalysisParser.getParser(Language.DotNet)
            .parse(new TypeReference2(filePath, name), rootPath, null);
    }

    @Override
    public final List<MethodResult> resolveMethod(final ARMethod target,
                                                  final MethodInvocation invocation,
                                                  final List<Set<ARType>> parameters)
    {
        return new MethodResolver().resolve(target, invocation, parameters);
    }

    @Override
    public final void resetState()
    {
        // Clears the data of the shared DotNet parser, which parseFile and parseType also use.
        AnalysisParser.getParser(Language.DotNet).clearData();
    }
}
