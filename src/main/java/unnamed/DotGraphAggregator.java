/*
 * Merges every DOT dependency graph in a directory into one reversed graph and walks it from
 * vulnerable names to find application entry nodes. The first call to
 * getFilesContainingVulnerableStrings fixes the directory and runs buildAggregatedGraph, which
 * fills graphsByFile, aggregatedGraph, invocationTypes, applicationNodes, dependencies and
 * unknownSourceNodes. Later calls only run resolveEntryNodes against that state. Node names are
 * cut at their first parenthesis so the same name from different files merges into one vertex, and
 * the merged graph is also written back under the directory as a DOT file.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.jgrapht.graph.DefaultEdge;
import org.lorlerix.agent.via.api.InvocationType;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.Utils;
import lorlerix.analysis.utils.ViaLogger;

public class DotGraphAggregator implements AggregatedGraphBuilder {
    private static final ViaLogger logger = ViaLogger.getInstance();
    private final Map<File, DotGraph> graphsByFile;
    private final DotGraph aggregatedGraph;
    /**
     * Keyed by stripped node name; when a name appears in several files, the classification from
     * the file visited last wins, and HashMap iteration order decides which file that is.
     */
    private final Map<String, InvocationType> invocationTypes;
    /**
     * Maps a stripped source name to the stripped target names of original edges, the forward
     * direction of what aggregatedGraph stores reversed.
     */
    private final Map<String, Set<String>> dependencies;
    /**
     * Nodes classified APPLICATION or FRAMEWORK; resolveEntryNodes only records depths and entries
     * for these.
     */
    private final Set<DependencyNode> applicationNodes;
    private final EntryClassifier entryClassifier;
    /**
     * Depths written by resolveEntryNodes for application nodes, keyed by node name.
     */
    Map<String, Integer> depths;
    private File dotDir;
    private final AnalysisLevel level;
    /**
     * Per DOT file, the "(not found)" targets already warned about, so each is logged once per
     * file.
     */
    private final Map<File, Set<DependencyNode>> unknownSourceNodes;
    private String applicationName;

    public DotGraphAggregator(EntryClassifier entryClassifier, AnalysisLevel level) {
        this.entryClassifier = entryClassifier;
        this.level = level;
        this.graphsByFile = new HashMap();
        this.aggregatedGraph = new DotGraph(DefaultEdge.class);
        this.invocationTypes = new HashMap();
        this.dependencies = new HashMap();
        this.applicationNodes = new HashSet();
        this.unknownSourceNodes = new HashMap();
    }

    @Override
    public final Map<String, InvocationType> getInvocationTypes() {
        return this.invocationTypes;
    }

    @Override
    public final Map<String, Set<String>> getDependencyEdges() {
        return this.dependencies;
    }

    @Override
    @SneakyThrows
    public final Set<String> getFilesContainingVulnerableStrings(String applicationName, Set<String> vulnerableStrings, String dotDir, DotGraphStore dotGraphStore, Utils utils) {
        // applicationName is replaced on every call, but classifyInvocation only uses it while the
        // graph is built, so the name from the first call decides the classification.
        this.applicationName = applicationName;
        File dotDirFile = (new File(dotDir)).getAbsoluteFile();
        // Comparison is on absolute paths, so relative and absolute forms of one directory match,
        // while forms that differ through ".." segments do not.
        if (this.dotDir == null) {
            this.dotDir = dotDirFile;
            this.buildAggregatedGraph(dotDirFile);
        } else if (!this.dotDir.equals(dotDirFile)) {
            throw new AnalysisException("Unsupported state. This instance can't be reused with different DOT directories.");
        }

        return this.resolveEntryNodes(vulnerableStrings);
    }

    private Set<String> resolveEntryNodes(Set<String> vulnerableStrings) {
        logger.debug("Getting app entries for " + vulnerableStrings);
        Set<DependencyNode> initialVulnerabilities = new HashSet<>();
        for (String vulnerableString : vulnerableStrings) {
            // Only names that had an outgoing edge in some DOT file exist as vertices; others are
            // logged and skipped.
            DependencyNode vertex = this.aggregatedGraph.getVertex(vulnerableString);
            if (vertex != null) {
                initialVulnerabilities.add(vertex);
                continue;
            }
            logger.debug("Vulnerable class not found in aggregated reverse dot graph: " + vulnerableString);
        }
        // Walk from the vulnerable nodes, recording the depth of each application node reached
        // and collecting the application nodes that the classifier marks as entries.
        Set<DependencyNode> appEntries = new HashSet();
        Set<DependencyNode> visited = new HashSet(initialVulnerabilities);
        // Breadth-first walk; nodes are marked visited when enqueued, so each is polled at most
        // once, though an application node's depth is rewritten each time it is reached.
        Queue<DependencyNode> searchQueue = new ArrayDeque(initialVulnerabilities);

        while (!searchQueue.isEmpty()) {
            DependencyNode currentVulnerability = searchQueue.poll();

            // Aggregated edges point from dependency to dependent, so these targets are the nodes
            // that use the current one.
            for (DependencyNode dependencyNode : this.aggregatedGraph.outgoingEdgesOf(currentVulnerability).stream().map(this.aggregatedGraph::getEdgeTarget).collect(Collectors.toSet())) {
                // Library nodes are always followed; application nodes only when the classifier
                // accepts their name.
                if (!this.applicationNodes.contains(dependencyNode)) {
                    enqueueIfNew(visited, searchQueue, dependencyNode);
                } else {
                    String vulnerabilityID = currentVulnerability.getKey();
                    String applicationGraphID = dependencyNode.getKey();
                    // The current node has a depth only if it is an application node reached
                    // earlier; e.g. library V to app A gives A depth 0, then A to app B gives B
                    // depth 1.
                    if (!this.depths.containsKey(vulnerabilityID)) {
                        this.depths.put(applicationGraphID, 0);
                    } else {
                        this.depths.put(applicationGraphID, this.depths.get(vulnerabilityID) + 1);
                    }

                    String dependencyNodeKey = dependencyNode.getKey();
                    // rejectsName and acceptsName are checked independently, so a node can be
                    // recorded as an entry, walked past, both or neither.
                    if (this.entryClassifier.rejectsName(dependencyNodeKey)) {
                        appEntries.add(dependencyNode);
                    }

                    if (this.entryClassifier.acceptsName(dependencyNodeKey)) {
                        enqueueIfNew(visited, searchQueue, dependencyNode);
                    }
                }
            }
        }

        Set<String> appEntriesFound = appEntries.stream().map(DependencyNode::getKey).collect(Collectors.toSet());
        logger.debug("Found the following app entries: " + appEntriesFound);
        return appEntriesFound;
    }

    private static void enqueueIfNew(Set<DependencyNode> alreadyVisited, Queue<DependencyNode> searchQueue, DependencyNode dependencyNode) {
        if (!alreadyVisited.contains(dependencyNode)) {
            searchQueue.add(dependencyNode);
            alreadyVisited.add(dependencyNode);
        }

    }

    @SneakyThrows
    private void buildAggregatedGraph(File dotDir) {
        logger.debug("Building aggregated dot-graph for " + dotDir);
        // listFiles gives null when the path is not a readable directory; that and an empty
        // directory both end in AnalysisException below.
        File[] dotFiles = dotDir.listFiles();
        if (dotFiles != null && dotFiles.length != 0) {
            // The extension check ignores case, but the summary.dot exclusion matches that exact
            // name only.
            Iterator iterator = Arrays.stream(dotFiles).filter(this::isDotFile).filter((file) -> !file.getName().equals("summary.dot")).collect(Collectors.toList()).iterator();

            while(iterator.hasNext()) {
                File dotFile = (File)iterator.next();
                File key = dotFile.getAbsoluteFile();
                if (this.graphsByFile.containsKey(key)) {
                    logger.warn("Already read dot file " + key);
                } else {
                    DotGraph graph = readDotGraph(key);
                    this.graphsByFile.put(key, graph);
                }
            }

            iterator = this.graphsByFile.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry<File, DotGraph> entry = (Map.Entry)iterator.next();
                File file = entry.getKey();
                DotGraph graph = entry.getValue();
                // Only vertices with at least one outgoing edge in their own file become
                // aggregated vertices, so names that are only ever edge targets never appear.
                Iterator vertexIterator = graph.vertexSet().stream().filter((vertex) -> !graph.outgoingEdgesOf(vertex).isEmpty()).collect(Collectors.toSet()).iterator();

                while(vertexIterator.hasNext()) {
                    DependencyNode uncanonicalDependencyNode = (DependencyNode)vertexIterator.next();
                    DependencyNode dependencyNode = stripSignature(uncanonicalDependencyNode);
                    this.aggregatedGraph.putVertex(dependencyNode);
                    InvocationType invocationType = this.classifyInvocation(dependencyNode, file);
                    this.invocationTypes.put(dependencyNode.getKey(), invocationType);
                    // EXTENSION nodes stay out of applicationNodes, so the walk always continues
                    // through them.
                    if (invocationType == InvocationType.APPLICATION || invocationType == InvocationType.FRAMEWORK) {
                        this.applicationNodes.add(dependencyNode);
                    }
                }
            }

            // Edges are added only after every file's vertices are in, so an edge can join nodes
            // first seen in different files.
            iterator = this.graphsByFile.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry<File, DotGraph> entry = (Map.Entry)iterator.next();
                DotGraph graph = entry.getValue();
                Iterator edgeIterator = graph.edgeSet().iterator();

                while(edgeIterator.hasNext()) {
                    DefaultEdge edge = (DefaultEdge)edgeIterator.next();
                    DependencyNode rawEdgeTarget = graph.getEdgeTarget(edge);
                    DependencyNode rawEdgeSource = graph.getEdgeSource(edge);
                    // Targets marked "(not found)" never become edges; they are only recorded per
                    // file.
                    if (rawEdgeTarget.getKey().contains("(not found)")) {
                        File key = entry.getKey();
                        this.unknownSourceNodes.putIfAbsent(key, new HashSet());
                        if (this.unknownSourceNodes.get(key).add(rawEdgeTarget)) {
                            logger.warn(String.format("Dot file %s references a node [%s] with an unknown source jar", key, rawEdgeTarget));
                        }
                    } else {
                        DependencyNode edgeTarget = stripSignature(rawEdgeTarget);
                        DependencyNode edgeSource = stripSignature(rawEdgeSource);
                        // Both stripped ends must already be vertices; an edge whose end had no
                        // outgoing edge anywhere is dropped.
                        boolean edgeExists = this.aggregatedGraph.containsVertex(edgeSource) && this.aggregatedGraph.containsVertex(edgeTarget);
                        if (edgeExists) {
                            // Stored reversed: an original edge from "a (x)" to "b (y)" becomes
                            // "b" to "a" here, while dependencies maps "a" to "b".
                            this.aggregatedGraph.addEdge(edgeTarget, edgeSource);
                            this.dependencies.putIfAbsent(edgeSource.getKey(), new HashSet());
                            this.dependencies.get(edgeSource.getKey()).add(edgeTarget.getKey());
                        }
                    }
                }
            }

            // The result goes to a subdirectory of the DOT directory, under a name built from the
            // analysis level and passed through HierarchyFactory.outputPath.
            File aggregatedReverseDir = new File(dotDir, "aggregated_reverse");
            aggregatedReverseDir.mkdirs();
            // The output name comes from the level's toString.
            String outputDotFile = HierarchyFactory.outputPath(new File(aggregatedReverseDir, this.level + ".dot"));
            new DotGraphStore();
            DotGraphStore.writeGraph(outputDotFile, this.aggregatedGraph);
            logger.debug("Finished building aggregated dot-graph for " + dotDir);
        } else {
            logger.error(MessageCode.EUA030, "", "Invalid dot dir");
            throw new AnalysisException("Invalid dot dir " + dotDir);
        }
    }

    private static DependencyNode stripSignature(DependencyNode dependencyNode) {
        String name = dependencyNode.getKey();
        if (name.contains("(")) {
            // Everything from the first "(" on is dropped and the rest trimmed, e.g. "a.B (lib)"
            // becomes "a.B"; the registry is carried over to the new node.
            String newName = name.substring(0, name.indexOf("(")).trim();
            return new DependencyNode(newName, dependencyNode.registry);
        } else {
            return dependencyNode;
        }
    }

    protected InvocationType classifyInvocation(DependencyNode dependencyNode, File file) {
        // Nodes naming an extracted directory count as FRAMEWORK whatever file they came from;
        // otherwise a plain substring match of the application name in the DOT file name decides.
        if (ArchiveUtils.isExtractedDir(dependencyNode.getKey())) {
            return InvocationType.FRAMEWORK;
        } else {
            return file.getName().contains(this.applicationName) ? InvocationType.APPLICATION : InvocationType.EXTENSION;
        }
    }

    @SneakyThrows
    private static DotGraph readDotGraph(File absoluteFile) {
        try {
            return DotGraphStore.readGraph(absoluteFile.toString());
        } catch (IOException e) {
            // The IOException is logged under EUA030 and replaced by AnalysisException without the
            // original cause.
            String errorMessage = "Failed reading dot " + absoluteFile;
            logger.error(MessageCode.EUA030, "", errorMessage);
            throw new AnalysisException(errorMessage);
        }
    }

    private boolean isDotFile(File f) {
        return f.getName().toLowerCase(Locale.ROOT).endsWith(".dot");
    }
}
