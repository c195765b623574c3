package unnamed;

import java.io.File;
import java.util.Set;

import org.lorlerix.agent.via.api.InvocationType;

/**
 * A key of an extracted archive directory is FRAMEWORK, a key in extensionClasses is EXTENSION,
 * and anything else is APPLICATION.
 */
public final class InvocationTypeResolver extends DotGraphAggregator {

	Set<String> extensionClasses;

	public InvocationTypeResolver(final EntryClassifier dms, final AnalysisLevel em) {
		super(dms, em);
	}
	
	@Override
	protected final InvocationType classifyInvocation(final DependencyNode p, final File b) {
		final String k = p.getKey();
		if (ArchiveUtils.isExtractedDir(k)) {
			return InvocationType.FRAMEWORK;
		} else if(extensionClasses.contains(k)){
			return InvocationType.EXTENSION;
		} else {
			return InvocationType.APPLICATION;
		}
	}
	
}
