/*
 * Filters JavaScript call-graph edges. The filter finds a call's source file through the node's
 * JsModule position and its line through the method's line table at the call's instruction index.
 * It then checks that line against require calls found by AnalysisCache.parseDependencies, and
 * reads the module name from the printed instruction. Each check that reaches the dependency step
 * parses the source file again. isExcluded separately recognizes nodes that belong to the prelude
 * scripts.
 */
package unnamed;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lorlerix.analysis.utils.ViaLogger;

public final class CallGraphFilter {
    /**
     * File names that isExcluded compares against each segment of a node name.
     */
    public static final Set<String> preludeFiles = Sets.newHashSet("prologue.js", "extended-prologue.js", "miniprologue.js");
    /**
     * Compared verbatim with the call's declared target toString(). A call to either target is
     * kept without any line or module check.
     */
    private static final Set<String> loaderSignatures = Sets.newHashSet("< JavaScriptLoader, LCodeBody, dispatch()LRoot; >", "< JavaScriptLoader, LCodeBody, ctor()LRoot; >");
    /**
     * Names count only on an exact match with the captured module text, so a subpath such as
     * fs/promises is not accepted.
     */
    private static final Set<String> nodeBuiltinModules = Sets.newHashSet(
            "_http_agent", "_http_client", "_http_common",
            "_http_incoming", "_http_outgoing", "_http_server", "_stream_duplex", "_stream_passthrough",
            "_stream_readable", "_stream_transform", "_stream_wrap", "_stream_writable", "_tls_common",
            "_tls_wrap", "assert", "async_hooks", "buffer", "child_process", "cluster", "console", "constants",
            "crypto", "dgram", "dns", "domain", "events", "fs", "http", "http2", "https", "inspector",
            "module", "net", "os", "path", "perf_hooks", "process", "punycode", "querystring",
            "readline", "repl", "stream", "string_decoder", "sys", "timers", "tls", "trace_events", "tty",
            "url", "util", "v8", "vm", "worker_threads", "zlib");
    private static final ViaLogger logger = ViaLogger.getInstance();

    /**
     * Decides whether a call is kept. Loader calls and calls with an out-of-range line number are
     * always kept; others only when they load a built-in Node module.
     */
    public static boolean isCallSiteAllowed(CallGraphNode cgNode, CallSite callSite) {
        String sig = callSite.declaredTarget.toString();
        int line = getLineNumber(cgNode, callSite);
        if (!loaderSignatures.contains(sig) && line >= 0 && line < Integer.MAX_VALUE) {
            // The call must match a dependency item by line; if the source cannot be
            // parsed the item set is empty and the call is dropped.
            if (!getDependencyItems(cgNode).stream().anyMatch((item) -> {
                return item.line == line;
            })) {
                return false;
            } else {
                // The instruction is only consulted after the line matched a require call. A null
                // instruction leaves moduleName null and rejects the call.
                Instruction instruction = getInstruction(cgNode, callSite);
                String moduleName = null;
                if (instruction != null) {
                    String instructionStr = instruction.toString(cgNode.getIR().types);
                    // The printed instruction must contain "invoke v<digits>@". The capture starts
                    // after the last ":#" that has a space somewhere after it and runs to the last
                    // space. For text ending in ":#fs exception:v7" it captures fs. Text with no
                    // trailing space does not match.
                    Pattern pattern = Pattern.compile("invoke v\\d+@.*:#(.+) ");
                    Matcher matcher = pattern.matcher(instructionStr);
                    if (matcher.find()) {
                        moduleName = matcher.group(1);
                    }
                }

                // A relative name such as ./util or ../lib is rejected even if a built-in module
                // has the same base name.
                return moduleName == null || moduleName.startsWith(".") ? false : nodeBuiltinModules.contains(moduleName);
            }
        } else {
            return true;
        }
    }

    private static Instruction getInstruction(CallGraphNode cgNode, CallSite callSite) {
        try {
            // An index past the array end throws ArrayIndexOutOfBoundsException, a subclass of the
            // caught type. It is logged and turned into null, so the caller rejects the call.
            return cgNode.getIR().body.getInstructions()[callSite.instructionIndex];
        } catch (IndexOutOfBoundsException e) {
            logger.debug("Unable to get instruction for callSite " + callSite + " in cgNode " + cgNode);
            return null;
        }
    }

    /**
     * Whether a node is code of one of the prelude scripts: one part of its name, split at path
     * separators and ':', is a prelude file name.
     */
    public static boolean isExcluded(String nodeName) {
        // Splits on '/', '\' and ':', so Unix and Windows paths with colon suffixes are both
        // handled. For example, lib/prologue.js:12 yields lib, prologue.js and 12, and matches.
        for (String part : nodeName.split("[/\\\\:]")) {
            if (preludeFiles.contains(part)) {
                return true;
            }
        }
        return false;
    }

    public static String getSourceFilePath(CallGraphNode cgNode) {
        // Casts the IR's method to JsModule, so a node whose method is another type throws
        // ClassCastException. The URL's file part is then converted by DependencyPaths.toFilePath.
        return DependencyPaths.toFilePath(((JsModule)cgNode.getIR().getMethod()).source.getPosition().getUrl().getFile());
    }

    public static int getLineNumber(CallGraphNode cgNode, CallSite callSite) {
        return cgNode.getIR().getMethod().getLineNumber(callSite.instructionIndex);
    }

    private static Set<LibraryIdentity> getDependencyItems(CallGraphNode cgNode) {
        Set<LibraryIdentity> items = Collections.emptySet();

        try {
            items = AnalysisCache.parseDependencies(getSourceFilePath(cgNode));
        } catch (Exception e) {
            // parseDependencies passes checked exceptions through undeclared
            if (!(e instanceof IOException) && !(e instanceof ExecutionException)) {
                // Runtime exceptions and any other checked type propagate to isCallSiteAllowed's
                // caller. Only the two caught types are logged and swallowed.
                throw e;
            }
            logger.debug("Unable to get dependency items in cgNode " + cgNode);
        }

        return items;
    }
}
