package unnamed;

import java.util.Set;
import java.util.function.Consumer;

import org.lorlerix.analysis.Transformer;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

public abstract class ResolverFactoryBase {
	public final Transformer<TypeAnalysisState> transform(AbstractRepresentationNode node, Set<ARFile> files, InvocationFilter filter, String superName, TypeAnalysisContext analysisContext) {
		// The visitor runs once here; the returned transformer applies its consumer to a clone so
		// the input state is never mutated.
		final Consumer<TypeAnalysisState> apply = node.accept(createResolver(files, filter, superName, analysisContext), null);
		return state -> {
			TypeAnalysisState clone = state.clone();
			apply.accept(clone);
			return clone;
		};
	}

	abstract DataFlowVisitor createResolver(Set<ARFile> files, InvocationFilter filter, String superName, TypeAnalysisContext analysisContext);
}
