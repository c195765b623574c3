package unnamed;

import java.io.File;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lorlerix.agent.via.api.InvocationType;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * The precise analysis of JavaScript: a vulnerable element ("file:line", the file's absolute
 * path) names the function of its file that holds that line, and the entry (the application's
 * main file) is confirmed when the call graph built from the entry's top-level code over the
 * analysed files reaches that function. The trace runs from the function back to the entry.
 */
public final class JsCallGraphAnalyzer extends CallGraphAnalyzer {
    private final Set<File> files;
    private final CallGraphRunner runner;
    private final Map<String, CallGraph> graphs = new HashMap<>();
    /** main files whose call graph was too big to build in time, with their files */
    private final Map<File, Set<File>> bigFiles = new HashMap<>();

    /**
     * @param files  the files the call graphs are built over, filled in before the analysis
     * @param runner builds the call graphs
     */
    public JsCallGraphAnalyzer(Set<File> files, CallGraphRunner runner) {
        this.files = files;
        this.runner = runner;
    }

    @Override
    public ValuePair<GlobalAnalysisResult, Boolean> analyze(AnalysisLibVulnerability vulnerability, int vulnerabilityCount, float progressShare, String entry) {
        GlobalAnalysisResult result = new GlobalAnalysisResult();
        CallGraph graph = graphOf(entry, vulnerability, result);
        boolean confirmed = false;
        if (graph == null) {
            return new ValuePair<>(result, false);
        }
        for (VulnerableElement element : vulnerability.getElements()) {
            String name = element.getElement();
            int colon = name.lastIndexOf(':');
            File file = new File(colon < 0 ? name : name.substring(0, colon));
            int line = element.getStartLine() >= 0 ? element.getStartLine() : Integer.parseInt(name.substring(colon + 1));
            CallGraphGenerator.JsFunction function = functionAt(graph, CallGraphGenerator.canonical(file), line);
            List<CallGraphNode> path = function == null ? null : pathTo(graph, CallGraphGenerator.canonical(new File(entry)), function);
            if (path != null) {
                AnalysisVulnerableElement vulnerableElement = new AnalysisVulnerableElement(pathResolver.relativize(file.getPath()));
                vulnerableElement.getVulnerableTraces().add(trace(vulnerability.getVulnerability(), path, new File(entry).getParentFile()));
                result.add(vulnerability.getSha1(), vulnerableElement);
                confirmed = true;
            }
        }
        return new ValuePair<>(result, confirmed);
    }

    private synchronized CallGraph graphOf(String entry, AnalysisLibVulnerability vulnerability, GlobalAnalysisResult result) {
        if (!graphs.containsKey(entry)) {
            File main = new File(entry);
            graphs.put(entry, runner.buildCallGraphWithTimeout(main.getParent(), result, vulnerability, 0, files, main, bigFiles));
        }
        return graphs.get(entry);
    }

    /**
     * The innermost function of the graph in file whose lines hold line.
     */
    private static CallGraphGenerator.JsFunction functionAt(CallGraph graph, File file, int line) {
        CallGraphGenerator.JsFunction found = null;
        for (CallGraphNode node : graph) {
            CallGraphGenerator.JsFunction function = (CallGraphGenerator.JsFunction) node;
            if (!function.isScript() && function.file.equals(file) && function.startLine <= line && line <= function.endLine
                    && (found == null || function.startLine >= found.startLine && function.endLine <= found.endLine)) {
                found = function;
            }
        }
        return found;
    }

    /**
     * The calls from the entry's top-level code to target, target first; null when it is not
     * reached.
     */
    private static List<CallGraphNode> pathTo(CallGraph graph, File entry, CallGraphNode target) {
        Map<CallGraphNode, CallGraphNode> parents = new HashMap<>();
        ArrayDeque<CallGraphNode> queue = new ArrayDeque<>();
        for (CallGraphNode node : graph) {
            CallGraphGenerator.JsFunction function = (CallGraphGenerator.JsFunction) node;
            if (function.isScript() && function.file.equals(entry)) {
                parents.put(node, null);
                queue.add(node);
            }
        }
        while (!queue.isEmpty()) {
            CallGraphNode node = queue.poll();
            if (node == target) {
                List<CallGraphNode> path = new LinkedList<>();
                for (CallGraphNode step = node; step != null; step = parents.get(step)) {
                    path.add(step);
                }
                return path;
            }
            for (Iterator<CallSite> sites = node.callSites(); sites.hasNext(); ) {
                for (CallGraphNode next : graph.getSuccessorsVia(node, sites.next())) {
                    if (!parents.containsKey(next)) {
                        parents.put(next, node);
                        queue.add(next);
                    }
                }
            }
        }
        return null;
    }

    private AnalysisVulnerabilityTrace trace(String vulnerabilityId, List<CallGraphNode> path, File appDir) {
        AnalysisVulnerabilityTrace trace = new AnalysisVulnerabilityTrace(vulnerabilityId);
        for (CallGraphNode node : path) {
            CallGraphGenerator.JsFunction function = (CallGraphGenerator.JsFunction) node;
            String file = function.file.getPath();
            boolean application = DependencyPathFinder.isWithinRoot(appDir, function.file);
            trace.add(new AnalysisCodeInvocation(application ? InvocationType.APPLICATION : InvocationType.EXTENSION,
                    node.getName(), application ? file : pathResolver.relativize(file), function.isScript() ? -1 : function.startLine));
        }
        return trace;
    }
}
