/*
 * Caches per-method IR and ValueDefinitions views keyed by method, calling context and options,
 * and also parses a JavaScript file's require calls into library identities. getIR builds IR
 * through the filter on a cache miss. getView builds a ValueDefinitions from an IR and stores it
 * in the second cache under that IR's own method and options. Both accessors are synchronized on
 * the instance, so concurrent callers of them run one at a time.
 */
package unnamed;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public final class AnalysisCache {
    public final CallCache irCache;
    public final CallCache viewCache;
    private final MethodFilter<MethodNode> filter;

    /**
     * Parses the source with an output file beside it whose name replaces .js with _transpiled.js,
     * so app.js gives app_transpiled.js. It then records one LibraryIdentity per require call,
     * tagged with the source's directory. Any throwable, checked ones included, propagates
     * unchanged.
     */
    public static Set<LibraryIdentity> parseDependencies(String path) {
        try {
            final HashSet deps = new HashSet();
            File sourceFile = new File(path);
            File workingDir = sourceFile.getParentFile();
            String parentDir = sourceFile.getParentFile().getCanonicalPath();
            String outputName = sourceFile.getName().replace(".js", "_transpiled.js");
            File outputFile = new File(parentDir, outputName);
            JavaScriptAstLoader.parseFile(sourceFile, outputFile, workingDir)
                    .visit(new RequireCallVisitor((name, node) -> deps.add(new LibraryIdentity(name, workingDir.getAbsolutePath(), node))));
            return deps;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public AnalysisCache(MethodFilter<MethodNode> filter, CallCache irCache, CallCache viewCache) {
        this.filter = filter;
        this.irCache = irCache;
        this.viewCache = viewCache;
    }

    public final synchronized MethodCode getIR(MethodNode m, CallingContext callingCtx, AnalysisOptions options) {
        if (m == null) {
            throw new IllegalArgumentException("m is null");
        } else if (m.isAbstract() || m.isNative()) {
            return null;
        } else {
            // Context-insensitive methods share one entry under the default context, so every
            // context reuses one IR.
            if (this.filter.ignoresContext(m)) {
                callingCtx = DefaultCallingContext.INSTANCE;
            }
            // The lookup uses the possibly replaced context. On a miss the filter creates the IR
            // and stores it, so later calls with the same key get the same instance.
            MethodCode ir = (MethodCode)this.irCache.get(m, callingCtx, options);
            if (ir == null) {
                ir = this.filter.create(m, callingCtx, options);
                this.irCache.put(m, callingCtx, options, ir);
            }

            return ir;
        }
    }

    public final synchronized ValueDefinitions getView(MethodCode ir, CallingContext callingCtx) {
        if (ir == null) {
            throw new IllegalArgumentException("ir is null");
        } else {
            // The key is the IR's method and options plus the context exactly as passed. The
            // default-context replacement that getIR applies is not done here.
            ValueDefinitions view = (ValueDefinitions)this.viewCache.get(ir.getMethod(), callingCtx, ir.options);
            if (view == null) {
                view = new ValueDefinitions(ir);
                this.viewCache.put(ir.getMethod(), callingCtx, ir.options, view);
            }

            return view;
        }
    }

    // Rethrows any throwable unchanged without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
