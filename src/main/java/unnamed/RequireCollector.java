/*
 * Collects the require() calls reachable from a JavaScript module. collectDependencies picks a
 * start file and scans it; visit records bare module names and queues existing local targets,
 * which the loop then scans the same way. Results stay in requiredModules, visitedFiles and
 * requiredBy, which are rebuilt on each call. visit relies on currentFile, currentDir and
 * currentDirPath describing the file being scanned.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.NodeVisitor;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;

public class RequireCollector implements NodeVisitor  {

    /**
     * Bare names such as fs, as written in require with quotes stripped.
     */
    Set<String> requiredModules = null;
    /**
     * Canonical paths of the start file and of each existing local file a relative require
     * reaches.
     */
    Set<String> visitedFiles = null;
    private Set<String> pendingFiles;
    /**
     * Every path ever queued, so each local file is queued at most once.
     */
    private Set<String> queuedFiles;

    /**
     * Maps a bare name or a local file's canonical path to the canonical paths of the files
     * requiring it.
     */
    Map<String, Set<String>> requiredBy = null;
    private File currentDir;
    private File currentFile;
    private String currentDirPath;

    /**
     * Recreates all result sets, so one instance can serve successive modules; mustFind goes to
     * resolveMainFile, which throws when it is true and no entry exists.
     */
    public void collectDependencies(String moduleDirectory, Set<File> excludeFiles, boolean mustFind) throws IOException, ExecutionException {
        requiredModules = new HashSet<>();
        visitedFiles = new HashSet<>();
        pendingFiles = new HashSet<>();
        queuedFiles = new HashSet<>();
        requiredBy = new HashMap<>();

        File startFile = null;
        // A path ending in .js that is a file is scanned as is; anything else is taken as a module
        // directory.
        if (moduleDirectory.endsWith(".js") && (new File(moduleDirectory).isFile())){
            startFile = new File(moduleDirectory);
        }
        else {
            startFile = NodeModuleUtils.resolveMainFile(new File(moduleDirectory), mustFind);
        }
        if (startFile == null || !startFile.exists()) {
            return;
        }

        visitedFiles.add(startFile.getCanonicalPath());
        // visit reads currentFile and currentDir, so they must be set before scanFile.
        currentFile = startFile;
        currentDir = startFile.getParentFile();

        scanFile(startFile);

        // process the local files that were queued while scanning required files
        while (pendingFiles.size() > 0) {
            // Takes an arbitrary element; scanning may add more, and the loop runs until none
            // remain.
            String filePath = pendingFiles.iterator().next();
            pendingFiles.remove(filePath);
            if (!isNotExcluded(excludeFiles, filePath)) {
                continue;
            }

            currentFile = new File(filePath);
            assert(currentFile.exists());
            currentDir = currentFile.getParentFile();
            scanFile(currentFile);
        }

    }

    /**
     * Case-insensitive substring test: with exclude test, /app/Tests/a.js is excluded. An empty
     * set excludes nothing.
     */
    public static boolean isNotExcluded(Set<File> excludeFiles, String filePath) {
        return excludeFiles.stream().noneMatch(
            exclude -> filePath.toLowerCase().contains(exclude.toString().toLowerCase()));
    }

    private static boolean isJsFile(File file) {
        return file.toString().endsWith(".js");
    }

    private void scanFile(File file) throws IOException, ExecutionException {
        if (!isJsFile(file)) {
            return;
        }

        AstRoot ast = null;

        currentDirPath = file.getParent();

        String transpiledJsFilePath = file.getParentFile().getCanonicalPath() + File.separator
                + file.getName().replace(".js", "_transpiled.js");

        File transpiledFile = new File(transpiledJsFilePath);
        try{
            ast = JavaScriptAstLoader.parseFile(file, transpiledFile, transpiledFile.getParentFile());
        } catch (ExecutionException e) {
            // A parse failure is logged with EUA110 and rethrown, ending the whole collection.
            ViaLogger.getInstance().log(MessageCode.EUA110 + ": " + e.getMessage());
            throw e;
        }

        if (ast != null) {
            ast.visit(this);
        }
        else{
            ViaLogger.getInstance().log(MessageCode.EUA110 + ": failed to convert " + file);
        }

    }

    /**
     * Always returns true so nested calls are visited too.
     */
    @Override
    public boolean visit(AstNode node) {

        if (node instanceof FunctionCall) {
            FunctionCall funcCall = (FunctionCall)node;
            AstNode name = funcCall.getTarget();
            List<AstNode> args = funcCall.getArguments();
            if (name.toSource().equals("require") && args.size() == 1 ) {
                String argString = args.get(0).toSource();

                String requiredModule;
                // Strips double quotes unless a single quote appears: 'fs' gives fs. A non-literal
                // argument keeps its source text and counts as a bare name.
                if (!argString.contains("'")) {
                    requiredModule = argString.replace("\"", "");
                } else {
                    requiredModule = argString.replace("'", "");
                }
                if (!requiredModule.startsWith("./") && !requiredModule.startsWith("../")) {
                    try {
                        addRequirer(requiredModule, currentFile.getCanonicalPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    requiredModules.add(requiredModule);
                    return true;
                }
                File resultFile = null;
                File destFile;

                // A missing path without .js gets .js appended; an existing directory gets
                // index.js. require('./util') gives ./util.js, or ./util/index.js when util is a
                // directory.
                String temp = currentDirPath + File.separator +  requiredModule;
                if (!new File(temp).exists()) {
                    if (!requiredModule.endsWith(".js")) {
                        requiredModule +=".js";
                    }
                }
                else{
                    if (new File(temp).isDirectory()){
                        requiredModule += File.separator + "index.js";
                    }
                }
                temp = currentDirPath + File.separator +  requiredModule;
                destFile = new File(temp);
                // Targets that still don't exist are dropped and recorded nowhere.
                if (destFile.exists()) {
                    // reference to another local file - queue it for scanning
                    try {
                        String currDirPathDot = currentDir.getCanonicalPath();

                        // Keyed by canonical path, the same form stored in visitedFiles.
                        String reqModulePathDot = new File(currDirPathDot + File.separator + requiredModule.replace("'","")).getCanonicalPath();
                        addRequirer(reqModulePathDot, currentFile.getCanonicalPath());

                        resultFile = destFile;
                        visitedFiles.add(destFile.getCanonicalPath());
                        if (!queuedFiles.contains(resultFile.getCanonicalPath())) {
                            queuedFiles.add(resultFile.getCanonicalPath());
                            pendingFiles.add(resultFile.getCanonicalPath());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Repeated requires from one file collapse into one entry.
     */
    private void addRequirer(String moduleName, String requirerName) {
        if (!requiredBy.containsKey(moduleName)) {
            requiredBy.put(moduleName, new HashSet<String>());
        }
        requiredBy.get(moduleName).add(requirerName);
    }
}
