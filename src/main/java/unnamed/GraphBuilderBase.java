package unnamed;

import java.io.File;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jgrapht.graph.DefaultEdge;
import org.lorlerix.agent.via.api.InvocationType;

import lorlerix.analysis.utils.Utils;

/**
 * Common part of the entry finders: loads the DOT graphs that name the vulnerable strings, lets
 * the subclass collect the entries, and keeps the caller-to-callee edges and invocation types it
 * met, within node and edge limits.
 */
public abstract class GraphBuilderBase implements AggregatedGraphBuilder {
    private static final String SUMMARY_DOT = "summary.dot";

    protected final Map<String, Set<String>> dependencies;
    protected final Map<String, Integer> depths;
    protected final EntryClassifier entryClassifier;
    /**
     * Edges of the summary graph, from each callee to its callers.
     */
    protected final Map<String, Set<String>> summaryEdges = new HashMap<>();
    private final Map<String, InvocationType> invocationTypes = new HashMap<>();
    private final int maxNodes;
    private final int maxEdges;
    private int operations;
    private int edges;

    protected GraphBuilderBase(Map<String, Set<String>> dependencies, Map<String, Integer> depths, int maxNodes, int maxEdges, EntryClassifier entryClassifier) {
        this.dependencies = dependencies;
        this.depths = depths;
        this.maxNodes = maxNodes;
        this.maxEdges = maxEdges;
        this.entryClassifier = entryClassifier;
    }

    @Override
    public final Set<String> getFilesContainingVulnerableStrings(String applicationName, Set<String> vulnerableStrings, String dotDir, DotGraphStore dotGraphStore, Utils utils) {
        if (dotGraphStore.directory == null) {
            dotGraphStore.directory = dotDir;
        }
        for (String vulnerableString : vulnerableStrings) {
            loadGraphsNaming(vulnerableString, dotDir, dotGraphStore, utils);
        }
        Set<String> entries = new HashSet<>();
        collectEntries(vulnerableStrings, dotDir, applicationName, dotGraphStore, utils, entries);
        return entries;
    }

    protected abstract void collectEntries(Set<String> vulnerableStrings, String callsPath, String nameFilter, DotGraphStore dotGraphStore, Utils utils, Set<String> applicationEntries);

    /**
     * Loads into the store every graph file of the folder (but the summary) whose text holds the
     * name.
     */
    protected final void loadGraphsNaming(String name, String dotDir, DotGraphStore dotGraphStore, Utils utils) {
        for (String file : utils.findFilesContaining(dotDir, Collections.emptySet(), name)) {
            if (file.endsWith(".dot") && !file.endsWith(SUMMARY_DOT)) {
                dotGraphStore.loadGraph(HierarchyFactory.resolvePath(file));
            }
        }
    }

    @Override
    public final Map<String, Set<String>> getDependencyEdges() {
        return dependencies;
    }

    @Override
    public final Map<String, InvocationType> getInvocationTypes() {
        return invocationTypes;
    }

    /**
     * "dir/lib.dll.dot" gives "lib.dll".
     */
    protected static String fileBaseName(String path) {
        String name = new File(path).getName();
        return name.endsWith(".dot") ? name.substring(0, name.length() - ".dot".length()) : name;
    }

    /**
     * The summary graph of the DOT folder (empty when there is none); summaryEdges gets its edges
     * reversed, from each callee to its callers.
     */
    protected final DotGraph getSummaryGraph(DotGraphStore dotGraphStore) {
        File summary = Paths.get(dotGraphStore.directory, SUMMARY_DOT).toFile();
        DotGraph graph = summary.exists() ? dotGraphStore.loadGraph(HierarchyFactory.resolvePath(summary.getPath())) : new DotGraph(DefaultEdge.class);
        for (DefaultEdge edge : graph.edgeSet()) {
            summaryEdges.computeIfAbsent(graph.getEdgeTarget(edge).getKey(), k -> new HashSet<>()).add(graph.getEdgeSource(edge).getKey());
        }
        return graph;
    }

    protected final void checkTimeout() {
        if (operations > maxNodes || edges > maxEdges) {
            throw new IllegalStateException("Entry search stopped: " + operations + " nodes and " + edges + " edges exceed the limits " + maxNodes + "/" + maxEdges);
        }
    }

    protected final void addOperations(int count) {
        operations += count;
    }

    protected final void addEdge(String from, String to) {
        if (dependencies.computeIfAbsent(from, k -> new HashSet<>()).add(to)) {
            edges++;
        }
    }

    protected final void recordInvocationType(boolean isEntry, String key) {
        if (isEntry) {
            invocationTypes.put(key, InvocationType.APPLICATION);
        } else {
            invocationTypes.putIfAbsent(key, InvocationType.EXTENSION);
        }
    }
}
