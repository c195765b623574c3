package unnamed;

import java.util.Map;
import java.util.Set;

import org.lorlerix.agent.via.api.InvocationType;

import lorlerix.analysis.utils.Utils;

/**
 * Finds the application entries from which vulnerable names are reached over the DOT graphs of
 * an analysis, and keeps the edges and invocation types met on the way.
 */
public interface AggregatedGraphBuilder {

    Set<String> getFilesContainingVulnerableStrings(String applicationName, Set<String> vulnerableStrings, String dotDir, DotGraphStore dotGraphStore, Utils utils);

    Map<String, Set<String>> getDependencyEdges();

    Map<String, InvocationType> getInvocationTypes();
}
