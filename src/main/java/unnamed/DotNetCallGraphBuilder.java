package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

import org.lorlerix.agent.via.api.InvocationType;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * The precise analysis of .NET. From the methods of the entry type of the application it follows
 * the methods their invocations call, parsing each called type from the assembly imports.json
 * names for it. A vulnerable element ("Type:Method", or a type alone) is confirmed when it is
 * called; the trace is the chain of calls from the entry to it.
 */
public class DotNetCallGraphBuilder extends CallGraphAnalyzer {

    @Override
    public ValuePair<GlobalAnalysisResult, Boolean> analyze(AnalysisLibVulnerability vulnerability, int vulnerabilityCount, float progressShare, String entry) {
        GlobalAnalysisResult result = new GlobalAnalysisResult();
        Map<String, String> imports = readImports();
        Map<String, String> calledFrom = new HashMap<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        ARType entryType = parseType(appPath, entry);
        if (entryType == null) {
            throw new IllegalStateException("Couldn't parse the entry " + entry + " of " + appPath);
        }
        for (ARType method : entryType.getDeclarations()) {
            if (method instanceof ARMethod) {
                String name = entry + ":" + method.getName();
                calledFrom.put(name, null);
                queue.add(name);
            }
        }
        boolean confirmed = false;
        while (!queue.isEmpty()) {
            String caller = queue.poll();
            ARType method = findMethod(caller, imports);
            if (method == null) {
                continue;
            }
            for (AbstractRepresentationNode node : method.getDescendants()) {
                String callee = node instanceof MethodInvocation ? calledName(((MethodInvocation) node).getTarget()) : null;
                if (callee == null || calledFrom.containsKey(callee)) {
                    continue;
                }
                calledFrom.put(callee, caller);
                for (VulnerableElement element : vulnerability.getElements()) {
                    if (callee.equals(element.getElement()) || typeOf(callee).equals(element.getElement())) {
                        AnalysisVulnerableElement vulnerableElement = new AnalysisVulnerableElement(element.getElement());
                        vulnerableElement.getVulnerableTraces().add(trace(vulnerability.getVulnerability(), callee, calledFrom, imports));
                        result.add(vulnerability.getSha1(), vulnerableElement);
                        confirmed = true;
                    }
                }
                queue.add(callee);
            }
        }
        return new ValuePair<>(result, confirmed);
    }

    /**
     * "Ns.Type.Method" as called becomes "Ns.Type:Method".
     */
    private static String calledName(AbstractRepresentationNode target) {
        String name = null;
        if (target instanceof Identifier) {
            name = ((Identifier) target).getName();
        } else if (target instanceof MemberExpression) {
            MemberExpression member = (MemberExpression) target;
            String owner = calledName(member.getObject());
            name = owner == null ? null : owner.replace(':', '.') + "." + member.getMember();
        }
        if (name == null || !name.contains(".")) {
            return null;
        }
        return name.substring(0, name.lastIndexOf('.')) + ":" + name.substring(name.lastIndexOf('.') + 1);
    }

    private static String typeOf(String method) {
        return method.contains(":") ? method.substring(0, method.indexOf(':')) : method;
    }

    private ARType findMethod(String method, Map<String, String> imports) {
        String type = typeOf(method);
        String assembly = imports.getOrDefault(type, appPath);
        ARType parsed = parseType(assembly, type);
        if (parsed == null) {
            return null;
        }
        String name = method.substring(method.indexOf(':') + 1);
        return parsed.getDeclarations().stream().filter(d -> d instanceof ARMethod && name.equals(d.getName())).findFirst().orElse(null);
    }

    private ARType parseType(String assembly, String type) {
        try {
            ARType parsed = ((AnalysisParser) parser).parse(new AssemblyTypeKey(assembly, type), analysisTarget, workingDirectory == null ? null : workingDirectory.toFile());
            return parsed instanceof ARClass ? parsed : null;
        } catch (RuntimeException e) {
            // a type that does not parse is not followed
            return null;
        }
    }

    private Map<String, String> readImports() {
        if (analysisTarget == null || !new File(analysisTarget).isFile()) {
            return Collections.emptyMap();
        }
        try {
            return VulnerabilityAnalyzer.readJsonFile(analysisTarget);
        } catch (Exception e) {
            // readJsonFile passes IOException through undeclared
            if (!(e instanceof IOException)) {
                throw e;
            }
            return Collections.emptyMap();
        }
    }

    private AnalysisVulnerabilityTrace trace(String vulnerabilityId, String target, Map<String, String> calledFrom, Map<String, String> imports) {
        LinkedList<String> steps = new LinkedList<>();
        for (String step = target; step != null; step = calledFrom.get(step)) {
            steps.addFirst(step);
        }
        AnalysisVulnerabilityTrace trace = new AnalysisVulnerabilityTrace(vulnerabilityId);
        for (String step : steps) {
            String assembly = imports.getOrDefault(typeOf(step), appPath);
            InvocationType type = Objects.equals(assembly, appPath) ? InvocationType.APPLICATION : InvocationType.EXTENSION;
            trace.add(new AnalysisCodeInvocation(type, step, typeOf(step), -1));
        }
        return trace;
    }
}
