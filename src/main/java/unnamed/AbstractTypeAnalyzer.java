/*
 * Shared base of the type analyzers, with a static factory that picks the .NET or Python
 * implementation by language. The base holds the invocation filter and the resolver factory.
 * createTransformer combines them with the subclass's source files and super name, passing the
 * analyzer itself as context. restrictToTypeHierarchy clones a TypeAnalysisState and prunes the
 * clone to the types reachable from a given type by a fixed-point expansion. Subclasses supply
 * getSourceFiles and the other TypeAnalysisContext methods.
 */
package unnamed;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.Transformer;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.TypeInstance;
import org.lorlerix.analysis.ar.nodes.VariableName;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * Abstract superclass of the analyzer classes.
 */
public abstract class AbstractTypeAnalyzer implements TypeAnalysisContext {
    /**
     * Passed to every transformer and returned by getFilter, which PythonTypeAnalyzer consults in
     * canInvoke.
     */
    private final InvocationFilter filter;
    /**
     * Its transform method builds the transformer for each node in createTransformer.
     */
    private final ResolverFactoryBase transformers;

    public AbstractTypeAnalyzer(InvocationFilter filter, ResolverFactoryBase transformers) {
        this.filter = filter;
        this.transformers = transformers;
    }

    /**
     * For DotNet, BaseAnalysis receives module and filter only when filter is non-null. For
     * Python, a parser is fetched from AnalysisParser.getParser when none is given, and a supplied
     * parser must be a PythonParser or the cast fails. Any other language throws
     * UnsupportedOperationException.
     */
    public static synchronized AbstractTypeAnalyzer create(Language language, String module, InvocationFilter filter, AnalysisParser parser) {
        AbstractTypeAnalyzer analyzer;
        if (language.equals(Language.DotNet)) {
            if (filter != null) {
                analyzer = new BaseAnalysis(module, filter);
            } else {
                analyzer = new BaseAnalysis();
            }
        } else if (language.equals(Language.Python)) {
            if (parser == null) {
                parser = AnalysisParser.getParser(language);
                analyzer = new PythonTypeAnalyzer(module, (PythonParser) parser);
            } else {
                if (filter == null) {
                    analyzer = new PythonTypeAnalyzer(module, (PythonParser) parser);
                } else {
                    analyzer = new PythonTypeAnalyzer(module, filter, (PythonParser) parser);
                }
            }
        } else {
            throw new UnsupportedOperationException("Unsupported language " + language);
        }
        return analyzer;
    }

    @Override
    public final InvocationFilter getFilter() {
        return filter;
    }

    /**
     * Restricts the given {@code state} to the mappings of types that are related to the given {@code type} via the
     * subclass, superclass, or containment relationship.
     */
    @Override
    public final AnalysisState restrictToTypeHierarchy(ARType type, AnalysisState state) {
        // Only a TypeAnalysisState carries type mappings to prune, so any other state is returned
        // as the same object.
        if (!(state instanceof TypeAnalysisState)) {
            return state;
        }
        TypeAnalysisState copy = (TypeAnalysisState) state.clone();
        Set<ARType> relatedTypes = Sets.newHashSet(new ARType[]{type});
        relatedTypes.addAll(type.getParents(type));
        Set<ARType> acc = new HashSet<>(relatedTypes);
        Set<ARType> frontier = new HashSet<>(relatedTypes);
        // Each round replaces the frontier with the types the copy maps from it, adds the
        // processed superclasses of its classes and the classes of its instances, and merges it
        // into acc. The loop ends on the first round that adds nothing new to acc.
        while (true) {
            frontier = copy.getTypesMappedFrom(frontier);
            frontier.addAll(
                    frontier.stream()
                            .filter(t -> t instanceof ARClass)
                            .map(t -> ((ARClass) t).getProcessedSuperclasses())
                            .flatMap(Collection::stream)
                            .collect(Collectors.toSet())
            );
            frontier.addAll(TypeInstance.getInstancesClasses(frontier));
            boolean changed = acc.addAll(frontier);
            if (!changed) {
                break;
            }
        }
        copy.keepOnlyMappings(acc);
        return copy;
    }

    /**
     * Creates a transformer to create mappings from the given {@code node} to represented types.
     */
    @Override
    public final Transformer createTransformer(AnalysisNode node) {
        // The node must be an AbstractRepresentationNode, or the cast fails; source files are
        // recomputed through getSourceFiles on each call.
        return transformers.transform((AbstractRepresentationNode) node, getSourceFiles(), filter, getSuperName(), this);
    }

    /**
     * Creates a mapping of the return value to the return type of the given {@code method}.
     */
    @Override
    public final void mapReturnType(AnalysisState s, ARMethod method) {
        ((TypeAnalysisState) s).addMapping(method, ((VariableName) method.getOutData().get(0)).getName(),
                Collections.singleton(method.getParent()));
    }

    /**
     * Returns an empty set.
     */
    @Override
    public Set<ARType> getCallables(ARType t) {

        // The returned set is immutable; PythonTypeAnalyzer falls back here for any type that is
        // not an ARClass.
        return Collections.emptySet();
    }

    protected abstract Set<ARFile> getSourceFiles();

    @Override
    public AnalysisState initialState() {
        return TypeAnalysisState.empty();
    }
}
