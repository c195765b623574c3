package unnamed;

import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARFile;

/**
 * Supplies NonClassResolver instances.
 */
public final class NonClassResolverFactory extends ResolverFactoryBase {
    @Override
    final DataFlowVisitor createResolver(Set<ARFile> files, InvocationFilter filter, String superName, TypeAnalysisContext analysisContext) {
        return new NonClassResolver(files, filter, superName, analysisContext);
    }
}
