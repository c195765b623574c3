package unnamed;

import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * Resolver restricted to non-class types.
 */
public final class NonClassResolver extends DataFlowVisitor {
    public NonClassResolver(Set<ARFile> files, InvocationFilter filter, String superName, TypeAnalysisContext analysisContext) {
        super(files, filter, superName, analysisContext);
    }

    @Override
    final boolean matches(ARType type) {
        return !(type instanceof ARClass);
    }
}
