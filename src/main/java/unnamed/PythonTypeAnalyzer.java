/*
 * Python type analyzer that loads modules through a PythonParser under a fixed module name. Source
 * files are every core-library file loaded through that parser. Arguments are mapped with a
 * PythonArgumentMapper whose container is the "WSCollection" type found in those files. Classes
 * are callable through their __call__ and __new__ members. canInvoke consults the filter but only
 * rejects LazyARFile types that are not ready.
 */
package unnamed;

import com.google.common.collect.Sets;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.BoundedMethod;
import org.lorlerix.analysis.ar.nodes.LazyARFile;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

public final class PythonTypeAnalyzer extends AbstractTypeAnalyzer {
    private final String moduleName;
    /**
     * Returned by getSuperName.
     */
    private static final String SUPER_NAME = "super";
    /**
     * Shared by getFile, getSourceFiles and reset; reset clears what it has loaded.
     */
    private PythonParser loader;

    public PythonTypeAnalyzer(String moduleName, PythonParser loader) {
        this(moduleName, new AllowAllTypeFilter(), loader);
    }

    public PythonTypeAnalyzer(String moduleName, InvocationFilter filter, PythonParser loader) {
        // The resolver factory is always a NonClassResolverFactory.
        super(filter, new NonClassResolverFactory());
        this.moduleName = moduleName;
        this.loader = loader;
    }

    @Override
    public final ARFile getFile(String filepath) {

        return loader.loadFile(filepath, moduleName, loader.sourceRoots);
    }

    /**
     * Lookups by namespace always return null here.
     */
    @Override
    public final ARType getType(String namespace, String name) {
        return null;
    }

    @Override
    public final List<ParameterBinding> mapArguments(ARMethod method, MethodInvocation invocation,
                                                     List<Set<ARType>> argTypes) {
        // Loads all core-library files on every call and takes the first that exposes
        // WSCollection. If none does, the null container makes the PythonArgumentMapper
        // constructor fail. The set gives no fixed order among several matches.
        ARType container = getSourceFiles().stream()
                .map(f -> f.getAccessibleType("WSCollection"))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
        return new PythonArgumentMapper(container).mapArguments(method, invocation, argTypes);
    }

    @Override
    public final Set<ARType> getCallables(ARType type) {
        if (type instanceof ARClass) {
            // Each __call__ or __new__ member must be an ARMethod; it is wrapped as a
            // BoundedMethod bound to the class.
            Set<ARType> construct = Sets.union(type.getAccessibleTypes("__call__"),
                    type.getAccessibleTypes("__new__"));
            return construct.stream()
                    .map(t -> new BoundedMethod((ARMethod) t, type))
                    .collect(Collectors.toSet());
        }
        return super.getCallables(type);
    }

    @Override
    public final void reset() {
        loader.clear();
    }

    @Override
    public final String getSuperName() {
        return SUPER_NAME;
    }

    @Override
    protected final Set<ARFile> getSourceFiles() {
        // Each core-library path is made absolute and loaded through getFile.
        return PythonCoreLibrary.instance.getFiles().stream().map(File::getAbsolutePath).map(this::getFile)
                .collect(Collectors.toSet());
    }

    @Override
    public final boolean canInvoke(TypeAnalysisState s, ARInvocation invocation, ARType type) {
        // For any type that is not a LazyARFile the result is true. For a LazyARFile that reports
        // not ready, invokeSafely returns false, so the result is false.
        boolean safe = invokeSafely(s, invocation, type, type instanceof LazyARFile);
        if (type instanceof LazyARFile && !((LazyARFile) type).isReady() && !safe) {
            return false;
        }
        return true;
    }

    /**
     * A Throwable thrown by filterType leaves the result false; a throw from the readiness check
     * leaves the filter's answer in place.
     */
    private boolean invokeSafely(TypeAnalysisState s, ARInvocation invocation, ARType type,
                                 boolean checkReady) {
        boolean safe = false;
        try {
            safe = getFilter().filterType(s, type, invocation);
            if (checkReady && !((LazyARFile) type).isReady()) {
                safe = false;
            }
        } catch (Throwable ignored) {
        }
        return safe;
    }
}
