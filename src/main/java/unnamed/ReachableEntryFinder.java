/*
 * Traces vulnerable method names backwards through per-file DOT call graphs, file by file, until
 * reaching callers in files whose base name contains a given filter; those callers become
 * application entries. collectEntries sets the shared methodFilter, store and reachableNames
 * fields, maps each vulnerable name to the graph files that contain it, and hands that map to
 * resolveEntries. Each round there uses findCallers to pick caller files from summary edges,
 * buildEdgeIndex and collectDependencies to find calls into the current files, and reachableFrom
 * to keep callers that reach a vulnerable name. Edges found go to addEdge; work is counted through
 * addOperations and checkTimeout.
 */
package unnamed;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.EdgeReversedGraph;
import org.jgrapht.traverse.DepthFirstIterator;

import lorlerix.analysis.utils.Utils;

public final class ReachableEntryFinder extends GraphBuilderBase {
    /**
     * Set in collectEntries; resolveEntries depends on it to decide which caller files end the
     * trace.
     */
    private Predicate<String> methodFilter; // name predicate
    private DotGraphStore store;
    /**
     * Every (name, file) pair queued in any round; it only grows, which is what lets
     * resolveEntries stop.
     */
    private final Multimap<String, String> entryIndex = newSetMultimap();
    // currently reachable names
    private Set<String> reachableNames;

    public ReachableEntryFinder(Map<String, Set<String>> dependencies, Map<String, Integer> depths, int maxNodesReach, int maxEdges, EntryClassifier entryClassifier) {
        super(dependencies, depths, 90000, 200000, entryClassifier);
    }

    @Override
    protected final void collectEntries(Set<String> vulnerableStrings, String callsPath, String nameFilter, DotGraphStore dotGraphStore, Utils utils, Set<String> applicationEntries) {
        // Tests the base name of the string, so an empty nameFilter matches every file.
        this.methodFilter = (s) -> fileBaseName(s).contains(nameFilter);

        this.store = dotGraphStore;
        // Index the vulnerable methods to their respective graph files.
        Multimap<String, String> vulnerabilities = newSetMultimap();
        for (Map.Entry<String, DotGraph> entry : this.store.graphsByName.entrySet()) {
            String fileName = entry.getKey();
            DotGraph graph = entry.getValue();
            // A name found in several graphs gets one value per file; names found in none are
            // dropped and never traced.
            vulnerableStrings.stream().filter(graph::containsVertex).forEach((vulnerability) -> vulnerabilities.put(vulnerability, fileName));
        }

        DotGraph summaryGraph = getSummaryGraph(this.store);
        // The values are file names, reduced to base names and matched to summary vertices by
        // their part before "("; the summary graph is reversed so the walk follows callers.
        this.reachableNames = GraphFilters.reachableNames(this.resolveNodes(this.toTopClasses(vulnerabilities.values()), summaryGraph), new EdgeReversedGraph<>(summaryGraph), (node) -> this.methodFilter.test(node.getKey()));
        applicationEntries.addAll(this.resolveEntries(vulnerabilities));
    }

    private static SetMultimap<String, String> newSetMultimap() {
        return Multimaps.newSetMultimap(Maps.newHashMap(), Sets::newHashSet);
    }

    private Set<String> resolveEntries(Multimap<String, String> vulnerabilities) {
        Set<String> appEntries = new HashSet();
        while(!vulnerabilities.isEmpty()) { // while we can make progress
            this.checkTimeout();
            // Each round replaces vulnerabilities with the callers found in the previous one.
            Set<String> currentVulnerabilities = this.toTopClasses(vulnerabilities.values());
            // Candidate caller files are limited to summary targets present in reachableNames.
            Set<String> currentCallers = this.findCallers(vulnerabilities.values());
            Map<StringPair, Multimap<String, DependencyNode>> dllMethodCallers = this.buildEdgeIndex(currentCallers, currentVulnerabilities);
            Multimap<String, String> newVulnerabilities = newSetMultimap(); // For each library extract its callers and record those that are identified as entries

            // The pair's first part is the caller file path and its second the DLL name taken from
            // a called node; the graph loaded is that second part with ".dot" appended.
            for (StringPair dll : dllMethodCallers.keySet()) { // Check the callers of each returned function
                Set<String> vulnerableKeys = vulnerabilities.keySet();
                String dllName = dll.first;
                String dllFileName = dll.second;
                Multimap<String, DependencyNode> methods = dllMethodCallers.get(dll);
                Set<String> apis = methods.keySet();
                Collection<DependencyNode> callers = new HashSet<>(methods.values());
                DotGraph methodGraph = this.store.loadGraph(this.toDotPath(dllFileName));
                Set<String> methodedReachable = this.reachableFrom(apis, vulnerableKeys, methodGraph);
                // A caller is kept only for an API that the reachability walk returned; the test
                // runs per (API, caller) entry.
                Set<String> filteredCallers = methods.entries().stream().filter((e) -> methodedReachable.contains(e.getKey())).map(Map.Entry::getValue).map(DependencyNode::getKey).collect(Collectors.toSet());
                // The filter tests the caller file path, so callers in matching files end the
                // trace as entries instead of being propagated.
                boolean isEntry = this.methodFilter.test(dllName);
                // Every caller of the pair is recorded, including those dropped by the
                // reachability filter.
                callers.forEach((caller) -> this.recordInvocationType(isEntry, caller.getKey()));
                Set<String> nextVulnerabilities;
                if (isEntry) {
                    appEntries.addAll(filteredCallers);
                    nextVulnerabilities = new HashSet<>();
                } else {
                    nextVulnerabilities = filteredCallers;
                }

                // Next round's values are caller file paths, which toTopClasses reduces to base
                // names.
                nextVulnerabilities.forEach((caller) -> newVulnerabilities.put(caller, dll.first));
            }
            // Because entryIndex only grows and pairs already in it are removed, the loop ends
            // once a round yields no unseen pair.
            vulnerabilities = newVulnerabilities;
            // Drop the pairs that were already processed and remember the new ones.
            this.entryIndex.forEach(vulnerabilities::remove);
            this.entryIndex.putAll(vulnerabilities);
        }

        return appEntries;
    }


    private Set<String> toTopClasses(Collection<String> vulnerableStrings) {
        return vulnerableStrings.stream().map(this::toClassName).collect(Collectors.toSet());
    }

    private String toClassName(String s) {
        return fileBaseName(s);
    }

    private Set<String> findCallers(Collection<String> vulnerabilities) {
        Set<String> topClasses = this.toTopClasses(vulnerabilities);
        Set<String> callFiles = new HashSet();
        // summaryEdges maps a class base name to target names; only rows for the current classes
        // are read.
        for (Map.Entry<String, Set<String>> edgesFromClass : summaryEdges.entrySet()) {
            if (topClasses.contains(edgesFromClass.getKey())) {
                for (String target : edgesFromClass.getValue()) {
                    // Targets whose base name is one of the current classes are skipped, so a file
                    // never counts as its own caller.
                    if (!topClasses.contains(fileBaseName(target))
                            && reachableNames.contains(target)) {
                        callFiles.add(toDotPath(target));
                    }
                }
            }
        }
        return callFiles;
    }

    private Set<String> reachableFrom(Set<String> vulnerableStrings, Set<String> vulnerabilities, DotGraph methodGraph) {
        EdgeReversedGraph<DependencyNode, DefaultEdge> reversed = new EdgeReversedGraph(methodGraph);
        // The walk starts from vertices of the current vulnerable names and follows the reversed
        // graph, toward callers.
        Set<DependencyNode> initialVulnerabilities = this.resolveNodes(vulnerabilities, methodGraph);
        DepthFirstIterator<DependencyNode, DefaultEdge> iterator = new DepthFirstIterator(reversed, initialVulnerabilities);
        // The first lambda matches nodes whose suffix-trimmed name is one of the API names; the
        // second passes each callee and caller, trimmed, to addEdge.
        TraversalVisitor visitor = new TraversalVisitor((node) -> vulnerableStrings.contains(DotGraphStore.trimSuffix(node.getKey())), (callee, caller) -> {
            String value = DotGraphStore.trimSuffix(callee.getKey());
            this.addEdge(DotGraphStore.trimSuffix(caller.getKey()), value);
        }, reversed);
        iterator.addTraversalListener(visitor);

        while(iterator.hasNext() && !visitor.marked.containsAll(vulnerableStrings)) {
            iterator.next();
            // Each step is counted as one operation through addOperations.
            this.addOperations(1);
        }

        // Results are the visitor's marked nodes with their suffixes trimmed.
        return visitor.marked.stream().map(DependencyNode::getKey).map(DotGraphStore::trimSuffix).collect(Collectors.toSet());
    }

    private static Set<DependencyNode> resolveNodes(Collection<String> vulnerabilities, DotGraph methodGraph) {
        Set<DependencyNode> initialVulnerabilities = new HashSet();

        for (String str : vulnerabilities) {
            // The name is cut at the first "(", e.g. "foo(bar)" becomes "foo"; names with no
            // vertex are dropped silently.
            String name = str.contains("(") ? str.substring(0, str.indexOf("(")) : str;
            DependencyNode node = methodGraph.getVertex(name);
            if (node != null) {
                initialVulnerabilities.add(node);
            }
        }

        return initialVulnerabilities;
    }

    @SneakyThrows
    private String toDotPath(String dllFileName) {
        // E.g. "lib.dll" becomes the canonical path of lib.dll.dot under the store directory; a
        // name already ending in ".dot" is used as is.
        if (!dllFileName.endsWith(".dot")) {
            dllFileName = dllFileName + ".dot";
        }
        return Paths.get(this.store.directory, dllFileName).toFile().getCanonicalPath();
    }
    /**
     * Read all graph files participating in produced call graph
     * and collect function calls that involve certain DLL.
     *
     * @param callFiles - list of dot files
     * @return Map of: (call file, DLL) --> function called in DLL --> set of nodes calling it
     */
    private Map<StringPair, Multimap<String, DependencyNode>> buildEdgeIndex(Set<String> callFiles, Set<String> vulnerableClassNames) {
        Map<StringPair, Multimap<String, DependencyNode>> dllMethodCallers = new HashMap<>();
        for(String callFile : callFiles) {
            String fileName = fileBaseName(callFile);
            Map<DependencyNode, Set<DllReference>> incomingEdges;
            // Each file's graph is loaded through the store; files with no call into a current
            // class are skipped.
            if ((incomingEdges = this.collectDependencies(this.store.loadGraph(callFile), vulnerableClassNames)).isEmpty()) {
                continue;
            }
            incomingEdges.forEach((methodName, methodReferences) -> methodReferences.forEach((reference) -> {
                String dllFileNameRaw;
                // References whose DLL name equals the call file's own base name are skipped.
                if ((dllFileNameRaw = reference.dll).equals(fileName)) {
                    return;
                }
                String key = reference.methodName;
                StringPair dllKey = new StringPair(callFile, dllFileNameRaw);
                // Set multimaps, so a repeated (method, caller) pair is stored once.
                dllMethodCallers.putIfAbsent(dllKey, Multimaps.newSetMultimap(Maps.newHashMap(), Sets::newHashSet));
                dllMethodCallers.get(dllKey).put(key, methodName);
            }));
        }

        return dllMethodCallers;
    }
    private Map<DependencyNode, Set<DllReference>> collectDependencies(DefaultDirectedGraph<DependencyNode, DefaultEdge> methodGraph, Set<String> vulnerableClassNames) {
        Map<DependencyNode, Set<DllReference>> methodedVulnerabilities = new HashMap();
        for(DependencyNode methodNode : methodGraph.vertexSet()) {
            String unstrippedMethodName = methodNode.getKey();
            String methodName = unstrippedMethodName;
            String unparsedFileName = unstrippedMethodName;
            String dllFileName;
            // The text between "(" and the last character becomes the file name, e.g. "foo(bar)"
            // gives "bar.dll"; no parenthesis, or "foo()", gives "defaultGraphName.dll".
            if (unstrippedMethodName.contains("(") && unparsedFileName.indexOf("(") + 1 != unparsedFileName.length() - 1) {
                unparsedFileName = unparsedFileName.substring(unparsedFileName.indexOf("(") + 1, unparsedFileName.length() - 1);
            } else {
                unparsedFileName = "defaultGraphName";
            }
            dllFileName = unparsedFileName + ".dll";
            if (methodName.contains("(")) {
                methodName = DotGraphStore.trimSuffix(methodName);
            }
            // Only nodes whose derived DLL name is among the current class names contribute
            // callers.
            if (vulnerableClassNames.contains(dllFileName)) {
                for(DefaultEdge edge : methodGraph.incomingEdgesOf(methodNode)) {
                    // Edges whose source name equals the target's trimmed name are skipped, so a
                    // node's link to its own bare name is not counted as a call.
                    if (!methodGraph.getEdgeSource(edge).getKey().equals(DotGraphStore.trimSuffix(methodGraph.getEdgeTarget(edge).getKey()))) {
                        DependencyNode methodCaller;
                        String dependencyName = (methodCaller = methodGraph.getEdgeSource(edge)).getKey();
                        String calleeName = methodName;
                        if (calleeName.contains("(")) {
                            calleeName = DotGraphStore.trimSuffix(calleeName);
                        }

                        // Each caller-callee edge goes to addEdge, and each caller node maps to
                        // the set of (method, DLL) references it calls.
                        this.addEdge(dependencyName, calleeName);
                        methodedVulnerabilities.putIfAbsent(methodCaller,new HashSet());
                        (methodedVulnerabilities.get(methodCaller)).add(new DllReference(methodName, dllFileName));
                    }
                }
            }
        }
        return methodedVulnerabilities;
    }
}
