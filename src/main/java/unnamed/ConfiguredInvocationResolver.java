/*
 * Wraps one InvocationTypeResolver built in the constructor; configure writes the depth map and
 * extension class set straight onto that resolver and returns it, so each later call overwrites
 * the earlier settings.
 */
package unnamed;

import java.util.Map;
import java.util.Set;

public final class ConfiguredInvocationResolver extends InvocationResolverBase {

	private InvocationTypeResolver resolver;

	public ConfiguredInvocationResolver(final EntryClassifier entryClassifier, final AnalysisLevel level) {
		resolver	= new InvocationTypeResolver(entryClassifier, level);

	}

	public final AggregatedGraphBuilder configure(final Map<String, Integer> depths, final Set<String> extensions) {
		resolver.depths = depths;
		resolver.extensionClasses = extensions;
		return resolver;
	}

}
