package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.lorlerix.agent.via.api.InvocationType;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * The precise analysis of C: a vulnerable element ("file:line") names the function of its file
 * whose definition holds that line, and the entry is confirmed when a file it reaches over the
 * symbol graph (itself included) uses that very function. The trace runs from the entry to the
 * file that uses the function, each step labelled with the symbol it uses.
 */
public final class CSymbolCallGraphAnalyzer extends CallGraphAnalyzer {
    private final Map<String, String> symbolToFile;
    private final Map<String, Set<String>> fileToSymbols;

    /**
     * @param symbolToFile  each defined symbol and its source file
     * @param fileToSymbols each source file and the symbols it uses from other files
     */
    public CSymbolCallGraphAnalyzer(Map<String, String> symbolToFile, Map<String, Set<String>> fileToSymbols) {
        this.symbolToFile = symbolToFile;
        this.fileToSymbols = fileToSymbols;
    }

    @Override
    public ValuePair<GlobalAnalysisResult, Boolean> analyze(AnalysisLibVulnerability vulnerability, int vulnerabilityCount, float progressShare, String entry) {
        GlobalAnalysisResult result = new GlobalAnalysisResult();
        Map<String, String> parents = reachableFiles(entry);
        boolean confirmed = false;
        for (VulnerableElement element : vulnerability.getElements()) {
            String name = element.getElement();
            int colon = name.lastIndexOf(':');
            String file = colon < 0 ? name : name.substring(0, colon);
            int line = element.getStartLine() >= 0 ? element.getStartLine() : Integer.parseInt(name.substring(colon + 1));
            String function = functionAt(file, line);
            if (function == null) {
                continue;
            }
            for (String caller : parents.keySet()) {
                if (fileToSymbols.getOrDefault(caller, new HashSet<>()).contains(function)) {
                    AnalysisVulnerableElement vulnerableElement = new AnalysisVulnerableElement(pathResolver.relativize(file));
                    vulnerableElement.getVulnerableTraces().add(trace(vulnerability.getVulnerability(), entry, caller, parents, file, function));
                    result.add(vulnerability.getSha1(), vulnerableElement);
                    confirmed = true;
                    break;
                }
            }
        }
        return new ValuePair<>(result, confirmed);
    }

    /**
     * Every file reached from the entry over the files whose symbols it uses, with the file it
     * was first reached from.
     */
    private Map<String, String> reachableFiles(String entry) {
        Map<String, String> parents = new HashMap<>();
        parents.put(entry, null);
        ArrayDeque<String> queue = new ArrayDeque<>();
        queue.add(entry);
        while (!queue.isEmpty()) {
            String file = queue.poll();
            for (String symbol : fileToSymbols.getOrDefault(file, new HashSet<>())) {
                String next = symbolToFile.get(symbol);
                if (next != null && !parents.containsKey(next)) {
                    parents.put(next, file);
                    queue.add(next);
                }
            }
        }
        return parents;
    }

    /**
     * The symbol the file defines whose definition (a line that starts with its type, at the
     * left margin, and names the symbol before a parenthesis) is the last one at or above line.
     */
    private String functionAt(String file, int line) {
        List<String> lines;
        try {
            lines = Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
        String function = null;
        int start = -1;
        for (Map.Entry<String, String> defined : symbolToFile.entrySet()) {
            if (!defined.getValue().equals(file)) {
                continue;
            }
            Pattern header = Pattern.compile("^[A-Za-z_].*\\b" + Pattern.quote(defined.getKey()) + "\\s*\\(.*");
            for (int i = 0; i < lines.size() && i < line; i++) {
                if (header.matcher(lines.get(i)).matches() && !lines.get(i).trim().endsWith(";") && i > start) {
                    function = defined.getKey();
                    start = i;
                }
            }
        }
        return function;
    }

    private AnalysisVulnerabilityTrace trace(String vulnerabilityId, String entry, String caller, Map<String, String> parents, String file, String function) {
        List<String> steps = new LinkedList<>();
        steps.add(file);
        String label = function;
        for (String step = caller; step != null; step = parents.get(step)) {
            steps.add(step + "(" + label + ")");
            String parent = parents.get(step);
            label = parent == null ? null : symbolUsed(parent, step);
        }
        AnalysisVulnerabilityTrace trace = new AnalysisVulnerabilityTrace(vulnerabilityId);
        for (String step : steps) {
            InvocationType type = step.startsWith(entry + "(") ? InvocationType.APPLICATION : InvocationType.EXTENSION;
            trace.add(new AnalysisCodeInvocation(type, step, step, -1));
        }
        return trace;
    }

    private String symbolUsed(String caller, String callee) {
        for (String symbol : fileToSymbols.getOrDefault(caller, new HashSet<>())) {
            if (callee.equals(symbolToFile.get(symbol))) {
                return symbol;
            }
        }
        return "";
    }
}
