/*
 * Converts a call graph and one library vulnerability into a GlobalAnalysisResult. First, nodes
 * whose text matches each vulnerable element are collected. Then, for each element name, a path is
 * searched from every entry node to any matching node, and each path found becomes a list of code
 * invocations. The invocationTypes map, keyed by signature without a leading L, decides which
 * calls count as framework calls. A trace is kept only when some node on it is an application or
 * framework call.
 */
package unnamed;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.via.api.InvocationType;

import lorlerix.analysis.utils.ViaLogger;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

public final class TraceBuilder {

    private final Map<String, InvocationType> invocationTypes;

    public TraceBuilder(Map<String, InvocationType> invocationTypes) {
        this.invocationTypes = invocationTypes;
    }

    /**
     * build traces.
     *
     * @param cg              - call graph
     * @param libVulnerability - the library's vulnerabilities
     * @return the analysis result holding the traces of each vulnerable element
     */
    @SuppressWarnings("unchecked")
    public final GlobalAnalysisResult buildTraces(
            CallGraph cg,
            AnalysisLibVulnerability libVulnerability) {

        // init structs
        Set<ValuePair<CallGraphNode, ValuePair<String, AnalysisLibVulnerability>>> elementNodes = new HashSet<>();
        // Keys pair an element name with its vulnerability; values are sets, so identical paths
        // from different entry nodes are stored once.
        Map<ValuePair<String, AnalysisLibVulnerability>, Set<List<CallGraphNode>>> elementToTraces = new HashMap<>();
        // Repeated element names in the vulnerability are matched against the graph only once.
        Set<String> visitedVulnerableElems = new HashSet<>();
        // iterate over all elements to find corresponding method in cg
        for (VulnerableElement vulnerableElement : libVulnerability.getElements()) {

            // work on vulnerability elements that weren't visited
            if (!visitedVulnerableElems.contains(vulnerableElement.getElement())) {
                visitedVulnerableElems.add(vulnerableElement.getElement());
                // iterate through all cg nodes of call graph that match
                // vulnerable method and parameters
                for (CallGraphNode node : cg) {
                    // may returns number of elements (e.g., methods with same name but
                    // different parameters)
                    if (matchesTarget(node, vulnerableElement.getElement())) {
                        // One element can match several nodes, for example overloads that share a
                        // name.
                        elementNodes.add(new ValuePair<>(
                                node, new ValuePair<>(vulnerableElement.getElement(), libVulnerability)));
                    }
                }
            }
        }

        // find all paths to methods
        Set<String> visitedLibElems = new HashSet<>();
        for (ValuePair<CallGraphNode, ValuePair<String, AnalysisLibVulnerability>> elementNode : elementNodes) {
            // The path search uses the name predicate rather than this node, so the other nodes
            // recorded for the same name would find the same paths and are skipped.
            if (!visitedLibElems.contains(elementNode.second.first)) {
                String libElem = elementNode.second.first;
                AnalysisLibVulnerability vulnerability = elementNode.second.second;
                visitedLibElems.add(libElem);
                List<CallGraphNode> path;
                Predicate<CallGraphNode> targetPredicate = (m) -> matchesTarget(m, libElem);
                // Each entry node adds at most one path. An element reachable from no entry node
                // gets no key and so does not appear in the result.
                for (CallGraphNode src : cg.getEntryNodes()) { // start from all entry nodes (main, clinit, etc.),
                    if ((path = new PathFinder<>(cg, src, targetPredicate).findPath()) != null) {
                        List<CallGraphNode> trace = new LinkedList<>(path);
                        ValuePair<String, AnalysisLibVulnerability> elementToCompute = new ValuePair<>(libElem, vulnerability);
                        // The trace set is created on the first path found for that element.
                        if (!elementToTraces.containsKey(elementToCompute)) {
                            elementToTraces.put(elementToCompute, new HashSet<>());
                        }
                        elementToTraces.get(elementToCompute).add(trace);
                    }
                }
            }
        }


        // build traces object
        GlobalAnalysisResult result = new GlobalAnalysisResult();
        for (ValuePair<String, AnalysisLibVulnerability> elementKey : elementToTraces.keySet()) {
            AnalysisLibVulnerability vulnerability = elementKey.second;
            String elementName = elementKey.first;
            Set<List<CallGraphNode>> traces = elementToTraces.get(elementKey);
            AnalysisVulnerableElement vulnerableElement = new AnalysisVulnerableElement(elementName);
            for (List<CallGraphNode> trace : traces) {
                // A new trace is built for each stored path, and all of them are tagged with the
                // same vulnerability.
                AnalysisVulnerabilityTrace wsTrace = new AnalysisVulnerabilityTrace(vulnerability.getVulnerability());
                String sig, qualifiedClassName;
                int line;
                ProgramPoint programPoint;
                ClassInfo method;
                for (CallGraphNode node : trace) {
                    method = node.getInfo().getMethod();
                    programPoint = node.getInfo().getProgramPoint();
                    sig = getInvocationSignature(node);
                    // The line is -1 when the node has no info or no first source position.
                    line = node.getInfo() != null && node.getInfo().getSourcePosition(0) != null
                            ? node.getInfo().getSourcePosition(0).getLine() : -1;
                    // The check depends only on the whole trace, not on the node. When it is
                    // false, the trace is set to null and dropped entirely.
                    if (containsFrameworkCall(trace)) {
                        qualifiedClassName = method.getQualifiedClassName();
                        // When a lambda reference has no class name, the target's declaring class
                        // is used if it is present.
                        if (StringUtils.isBlank(qualifiedClassName) && method instanceof LambdaMethodRef) {
                            LambdaMethodRef invocation = (LambdaMethodRef) method;
                            if (((LambdaTarget) invocation.target).declaringClass != null) {
                                qualifiedClassName = ((LambdaTarget) invocation.target).declaringClass.getQualifiedName();
                            }
                        }
                        // Nodes with synthetic wala.lambda signatures are left out, but the rest
                        // of the trace is still added.
                        if (sig.contains("wala.lambda")) {
                            continue;
                        }
                        // The invocation text is the formatted signature, a colon and the program
                        // point.
                        wsTrace.add(new AnalysisCodeInvocation(getInvocationType(method),
                                sig + ":" + programPoint, qualifiedClassName, line));
                    } else {
                        wsTrace = null;
                        break;
                    }

                }
                if (wsTrace != null) {
                    vulnerableElement.getVulnerableTraces().add(wsTrace);
                }
            }
            // The element is added even when all of its traces were dropped, leaving it with an
            // empty trace list.
            result.add(vulnerability.getSha1(), vulnerableElement);
        }
        // The whole result is logged as JSON.
        ViaLogger.getInstance().log("paths: " + new Gson().toJson(result));
        return result;
    }

    /**
     * Gets invocation signature.
     *
     * @param node the node
     * @return the invocation signature
     */
    private static String getInvocationSignature(CallGraphNode node) {
        ClassInfo method = node.getInfo().getMethod();
        return formatSignature(method);
    }

    private static String formatSignature(ClassInfo method) {
        // Example: com/x/A.m(I,Lcom/x/B;)V becomes com.x.A.m(I,com.x.B)V after removing ",L"
        // markers, turning slashes into dots and dropping semicolons. The patterns have no regex
        // metacharacters, so replaceAll acts literally.
        String sig = method.getReference().signature.toString();
        if (sig.contains(",L")) {
            sig = sig.replaceAll(",L", ",");
        }
        if (sig.contains("/")) {
            sig = sig.replaceAll("/", ".");
        }
        if (sig.contains(";")) {
            sig = sig.replaceAll(";", "");
        }
        return sig;
    }

    /**
     * The mapping is checked first. Otherwise, a scope of "application" in any case gives
     * APPLICATION, and everything else, including a null scope, gives EXTENSION.
     */
    private InvocationType getInvocationType(ClassInfo method) {
        if (isFrameworkMethod(method)) {
            return InvocationType.FRAMEWORK;
        } else {
            if ("application".equalsIgnoreCase(getScope(method))) {
                return InvocationType.APPLICATION;
            }
            return InvocationType.EXTENSION;
        }

    }

    private static String getScope(ClassInfo method) {
        String scope = null;
        if (method != null && method.getScope() != null) {
            scope = method.getScope().toString();
        }
        return scope;
    }

    /**
     * Returns true on the first node that is an application call or whose stripped signature maps
     * to FRAMEWORK. An empty trace, or one made only of extension calls, returns false.
     */
    private boolean containsFrameworkCall(List<CallGraphNode> trace) {
        boolean ret = false;
        for (CallGraphNode node : trace) {
            ClassInfo method = node.getInfo().getMethod();
            InvocationType invocationType = getInvocationType(method);
            if (InvocationType.APPLICATION.equals(invocationType)) {
                ret = true;
                break;
            } else {
                String tmpSig = stripTypeMarker(getInvocationSignature(node));
                if (invocationTypes.containsKey(tmpSig)) {
                    if (invocationTypes.get(tmpSig).equals(InvocationType.FRAMEWORK)) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * check if the method's signature is mapped to a framework invocation.
     *
     * @param method the method to check
     * @return true if it is a framework method, false otherwise.
     */
    private boolean isFrameworkMethod(ClassInfo method) {
        // Signatures are normalised the same way as keys in containsFrameworkCall, so both lookups
        // use the same form.
        String methodName = stripTypeMarker(formatSignature(method));
        if (invocationTypes.containsKey(methodName)) {
            return invocationTypes.get(methodName).equals(InvocationType.FRAMEWORK);
        }
        return false;
    }

    private static String stripTypeMarker(String name) {
        // Only one leading L is removed: Lcom.x.A becomes com.x.A.
        return name.startsWith("L")
                ? name.substring(1) : name;
    }

    private static boolean matchesTarget(CallGraphNode node, String target) {
        boolean ret = false;
        // A plain substring test on the node's text comes first. Only dotted targets fall back to
        // comparing class names.
        if (node.toString().contains(target)) {
            ret = true;
        } else if (target.contains(".")) {
            ret = containsTargetClass(node, target);
        }
        return ret;
    }

    private static boolean containsTargetClass(CallGraphNode node, String target) {
        // Example: target com.x.Outer:Inner becomes com.x.Outer.Inner, and class
        // com.x.Outer$Inner, read as com.x.Outer.Inner, contains it, so the node matches.
        String tmpTarget = target.replace(":", ".");
        return getCallerClassName(node).contains(tmpTarget);
    }

    private static String getCallerClassName(CallGraphNode node) {
        return node.getInfo().getDeclaringClass().getName().replace(
                "$", ".");
    }
}
