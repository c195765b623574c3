package unnamed;

import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARFile;

/**
 * Supplies TypeNameResolver, which visits all types.
 */
public final class AllTypesResolverFactory extends ResolverFactoryBase {
	@Override
	final DataFlowVisitor createResolver(Set<ARFile> files, InvocationFilter filter, String superName, TypeAnalysisContext context) {
		return new TypeNameResolver(files, filter, superName, context);
	}
}
