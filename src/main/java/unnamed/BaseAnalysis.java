/*
 * Type analyzer for DotNet sources that gets every file and type from the shared DotNet parser.
 * When a root is set, it passes the parser an imports.json path built from that root.
 * getSourceFiles parses each file listed by DotnetLoader.instance through getFile. canInvoke lets
 * invocations on an ARFile through and leaves every other type to the invocation filter. Argument
 * mapping is handed to NoVarargsArgumentMapper, and reset clears the parser data that getFile and
 * getType both depend on.
 */
package unnamed;

import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

public final class BaseAnalysis extends AbstractTypeAnalyzer
{
    /**
     * The field is static and not final, so every instance shares one value, and getSuperName
     * returns whatever it holds at the time of the call.
     */
    private static String baseName = "base";

    private final String rootPath;

    /**
     * With this constructor rootPath stays null, and parseFile and getType pass that null to the
     * parser.
     */
    public BaseAnalysis()
    {
        super(new AllowAllTypeFilter(), new AllTypesResolverFactory());

        this.rootPath = null;
    }

    public BaseAnalysis(final String rootPath, final InvocationFilter invocationFilter)
    {
        super(invocationFilter, new AllTypesResolverFactory());

        this.rootPath = rootPath;
    }

    @Override
    public final String getSuperName()
    {
        return baseName;
    }

    @Override
    public final Set<ARFile> getSourceFiles()
    {
        // Each loader entry is parsed again through getFile with its absolute path; collecting
        // into a Set merges entries whose parsed ARFile objects are equal.
        return DotnetLoader.instance
            .getFiles()
            .stream()
            .map(file -> getFile(file.getAbsolutePath()))
            .collect(Collectors.toSet());
    }

    @Override
    public final boolean canInvoke(final TypeAnalysisState current,
                                    final ARInvocation invocation,
                                    final ARType type)
    {
        // ARFile types return true without consulting the filter; any other type is decided by the
        // filter using the current state and the invocation.
        if (type instanceof ARFile)
        {
            return true;
        }
        else
        {
            return getFilter().filterType(current, type, invocation);
        }
    }

    @Override
    public final ARFile getFile(String filePath)
    {
        // The file path goes to the parser unchanged; with no rootPath the imports argument is
        // null.
        return AnalysisParser.getParser(Language.DotNet)
            .parseFile(filePath, importsPath(), null);
    }

    @Override
    public final ARType getType(String filePath, String name)
    {
        // Types are looked up by an AssemblyTypeKey that pairs the file path with the type name.
        return AnalysisParser.getParser(Language.DotNet)
            .parse(new AssemblyTypeKey(filePath, name), importsPath(), null);
    }

    /**
     * The parser takes the imports.json that the type-dependency exporter writes into the out
     * folder of the analysis root, not the root itself.
     */
    private String importsPath()
    {
        // For example, a rootPath of "/proj" gives "/proj/out/imports.json" on a Unix-style file
        // system.
        return rootPath == null ? null : Paths.get(rootPath, "out", "imports.json").toString();
    }

    @Override
    public final List<ParameterBinding> mapArguments(final ARMethod target,
                                                  final MethodInvocation invocation,
                                                  final List<Set<ARType>> parameters)
    {
        // A new mapper is created on each call, so nothing carries over between mappings.
        return new NoVarargsArgumentMapper().mapArguments(target, invocation, parameters);
    }

    @Override
    public final void reset()
    {
        // Clears the data of the shared DotNet parser, which parseFile and getType also use.
        AnalysisParser.getParser(Language.DotNet).clearData();
    }
}
