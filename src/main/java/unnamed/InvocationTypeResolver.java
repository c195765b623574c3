/*
 * Classifies a dependency node by its key: an extracted archive directory is FRAMEWORK, a key in
 * extensionClasses is EXTENSION, and anything else is APPLICATION.
 */
package unnamed;

import java.io.File;
import java.util.Set;

import org.lorlerix.agent.via.api.InvocationType;

public final class InvocationTypeResolver extends DotGraphAggregator {

	/**
	 * Set by ConfiguredInvocationResolver.configure, and must be set before classification reaches
	 * the extension check.
	 */
	Set<String> extensionClasses;

	public InvocationTypeResolver(final EntryClassifier entryClassifier, final AnalysisLevel level) {
		super(entryClassifier, level);
	}
	
	@Override
	protected final InvocationType classifyInvocation(final DependencyNode node, final File file) {
		final String key = node.getKey();
		if (ArchiveUtils.isExtractedDir(key)) {
			return InvocationType.FRAMEWORK;
		} else if(extensionClasses.contains(key)){
			return InvocationType.EXTENSION;
		} else {
			return InvocationType.APPLICATION;
		}
	}
	
}
