/*
 * Builds and caches call graphs whose entry points are the declared methods of a named class.
 * getHierarchy must run first: it fills the shared scope and classHierarchy fields, which
 * buildCallGraph asserts and collectMethods reads. buildCallGraph gathers entry methods through
 * findMethods and collectMethods, retrying with private methods allowed when every method was
 * filtered out. It then runs a pointer analysis in buildAnalysis and stores the graph under the
 * class name, and the chosen algorithm is written into the metadata object.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lorlerix.analysis.utils.AnalysisMetadata;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.PreciseAlgorithm;
import lorlerix.analysis.utils.ViaLogger;

public class CallGraphLoader {
    /**
     * When true, collectMethods keeps private methods on every pass; includeNative has the same
     * effect through isIncluded.
     */
    private boolean includePrivate = false;
    private boolean includeNative = false;
    public ClassHierarchy classHierarchy;
    public AnalysisScope scope;
    /**
     * Keyed by the class name string as passed in, so a later call with the same name returns the
     * stored graph without rebuilding.
     */
    private Map<String, CallGraph> cachedGraphs;
    private AnalysisMetadata metadata;
    private final ViaLogger logger;

    public CallGraphLoader() {
        classHierarchy = null;
        scope = null;
        cachedGraphs = new HashMap<>();
        metadata = new AnalysisMetadata();
        logger = ViaLogger.getInstance();
    }

    /**
     * classHierarchy and scope stay null until getHierarchy runs; the caller's metadata object
     * receives the algorithm choice from buildAnalysis.
     */
    public CallGraphLoader(boolean includePrivate, boolean includeNative, AnalysisMetadata metadata) {
        cachedGraphs = new HashMap<>();
        logger = ViaLogger.getInstance();
        this.includePrivate = includePrivate;
        this.includeNative = includeNative;
        this.metadata = metadata;
    }

    @SneakyThrows
    public final ClassHierarchy getHierarchy(String classesPath) {
        // Built only once per loader: later calls return the existing hierarchy and ignore
        // classesPath.
        if (classHierarchy == null) {
            try {
                logger.log("start setting scope ... ");
                scope = ScopeFactory.createScope(classesPath, null, CallGraphLoader.class.getClassLoader());
            } catch (IOException e) {
                // The scope field as it stands is passed to ScopeUtils.closeScope before the
                // failure is rethrown wrapped in AnalysisException.
                ScopeUtils.closeScope(scope);
                throw new AnalysisException("fail to set scope", e);
            }
            logger.log("end  setting scope");
            classHierarchy = HierarchyFactory.makeHierarchy(scope);
            logger.log("CHA number of classes = " + classHierarchy.getNumberOfClasses());
        }
        return classHierarchy;
    }

    @SneakyThrows
    public final CallGraph buildCallGraph(String className, File dependencyFile) {
        // With assertions enabled these require that getHierarchy has already run and that the
        // dependency file exists.
        assert scope != null;

        assert classHierarchy != null;

        assert dependencyFile.exists();

        // A cache hit skips the entry-method lookup and the analysis entirely.
        if (cachedGraphs.containsKey(className)) {
            return cachedGraphs.get(className);
        } else {
            Collection<EntryMethod> entryMethods = this.findMethods(className, false);
            if (!isNonEmpty(entryMethods)) {
                // getHierarchy builds from the dependency file's canonical path only if no
                // hierarchy exists yet; otherwise the lookup below repeats against the existing
                // one.
                this.getHierarchy(dependencyFile.getCanonicalPath());
                entryMethods = this.findMethods(className, false);
                // An empty result means the class was found but every method was filtered out, so
                // a second pass with allowPrivate set lets private methods through. A null
                // result means the class was not found and gets no retry.
                if (entryMethods != null && entryMethods.isEmpty()) {
                    logger.log("Class " + className + " was loaded but all methods are either private, native or primordial.");
                    entryMethods = this.findMethods(className, true);
                }
            }

            // Reached with null (class not found) or an empty set (nothing left even with private
            // methods allowed); both end in AnalysisException.
            if (!isNonEmpty(entryMethods)) {
                this.throwEntryLoadFailure(className);
            }

            // Only successful builds are cached; a failure above stores nothing, so a later call
            // for the same class tries again.
            CallGraph callGraph = this.buildAnalysis(scope, classHierarchy, entryMethods);
            cachedGraphs.put(className, callGraph);
            return callGraph;
        }
    }

    @SneakyThrows
    public final void throwEntryLoadFailure(String className) {
        // Logged under message code EUA147 before throwing, so the failure is in the log even if
        // the exception is caught.
        logger.log(MessageCode.EUA147 + ": " + "Failed to load entry methods of class " + className);
        throw new AnalysisException("Failed to load entry class: " + className);
    }

    private static boolean isNonEmpty(Collection<EntryMethod> entryMethods) {
        if (entryMethods == null || entryMethods.isEmpty()) {
            return false;
        }
        return true;
    }

    @SneakyThrows
    private CallGraph buildAnalysis(AnalysisScope analysisScope, ClassHierarchy classHierarchy, Iterable<EntryMethod> entries) {
        CallGraph callGraph = null;
        // An empty entry set yields null without touching metadata; buildCallGraph never passes
        // one.
        if (entries.iterator().hasNext()) {
            AnalysisOptions options = new AnalysisOptions(entries);
            // No context sensitivity is requested, and static initializers are included in the
            // analysis.
            options.contextPolicy = ContextPolicy.NONE;
            options.handleStaticInit = true;
            PointerAnalysis pointerAnalysis = PointerAnalysisFactory.create(options, new IRCache(), classHierarchy, analysisScope);
            AnalysisBuilder analysisBuilder = (AnalysisBuilder) pointerAnalysis;
            // Only ZeroOneCfaAnalysis is recognised; any other implementation is recorded as
            // UNKNOWN before the graph is built.
            if (analysisBuilder instanceof ZeroOneCfaAnalysis) {
                metadata.setPreciseAlgorithm(PreciseAlgorithm.ZERO_ONE_CFA);
            } else {
                metadata.setPreciseAlgorithm(PreciseAlgorithm.UNKNOWN);
            }
            try {
                callGraph = pointerAnalysis.makeCallGraph(options, null);
            } catch (Throwable t) {
                    // Any Throwable from the build is rethrown as AnalysisException carrying only
                    // its message.
                    throw new AnalysisException(t.getMessage());
            }
        }

        return callGraph;
    }

    private Collection<EntryMethod> findMethods(String className, boolean allowPrivate) {
        Collection<MethodInfo> methodInfos = this.collectMethods(className, allowPrivate);
        // Null from collectMethods passes through as null so callers can tell a missing class from
        // an empty result; each MethodInfo is wrapped in an EntryMethodWrapper and collected into
        // a set.
        return methodInfos != null ?
                (Collection)methodInfos.stream().map((methodInfo) -> new EntryMethodWrapper(methodInfo)).collect(Collectors.toSet()) : null;
    }


    public final Set<MethodInfo> getEntryMethods(String className) {
        Set<MethodInfo> methodInfos = collectMethods(className, false);
        // Unlike buildCallGraph, a null result also triggers the second pass, which for a missing
        // class returns null again.
        if (methodInfos == null || methodInfos.isEmpty()) {
            methodInfos = this.collectMethods(className, true);
        }
        return methodInfos;
    }

    private Set<MethodInfo> collectMethods(String className, boolean allowPrivate) {

        Collection<MethodInfo> signatures = new ArrayList();
        // The name is converted to internal form and looked up only among APPLICATION types.
        String fullyQualifiedClassName = ClassNames.toInternalName(className);
        TypeReference typeReference = TypeReference.find(TypeKind.APPLICATION, fullyQualifiedClassName);
        Binding classBinding = classHierarchy.lookupClass(typeReference);
        if (classBinding != null) {
            Iterator iterator = classBinding.getDeclaredMethods().iterator();

            while (iterator.hasNext()) {
                MethodInfo methodInfo = (MethodInfo) iterator.next();
                // Abstract methods are always dropped; private ones only when isIncluded is false,
                // meaning both flags and allowPrivate are false.
                if ((!this.isIncluded(allowPrivate) && methodInfo.isPrivate() || methodInfo.isAbstract())) {
                    continue;
                }
                signatures.add(methodInfo);
            }
            // A second filter drops methods ScopeUtils.isIgnored reports; collecting to a set
            // removes duplicates.
            return signatures.stream().filter(methodInfo -> {
                if (ScopeUtils.isIgnored(methodInfo)) {
                    return false;
                } else {
                    return true;
                }
            }).collect(Collectors.toSet());
        } else {
            logger.log("Failed to load " + className + " with scope: \n" + classHierarchy.getScope().toString());
            return null;
        }
    }

    /**
     * True if any of the three is true, so includeNative alone also admits private methods.
     */
    private boolean isIncluded(boolean allowPrivate) {
        return this.includeNative || this.includePrivate || allowPrivate;
    }
}
