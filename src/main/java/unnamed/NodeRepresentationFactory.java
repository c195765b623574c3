/*
 * Builds representations of call-graph values. Call sites are resolved to bindings through
 * options.resolver, and keys are looked up in the class hierarchy. Descriptors and plain objects
 * go to an ArgumentResolver built from the same options and hierarchy. When the resolver returns
 * null, both call-site methods return null. Two static helpers build PredicateTypeFilter instances
 * that match by class name or by file path.
 */
package unnamed;

import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;

public final class NodeRepresentationFactory implements NodeFactory
{
    private final AnalysisOptions options;

    private final ClassHierarchy hierarchy;

    private final ArgumentResolver argumentResolver;

    public static PredicateTypeFilter forClassNames(Set<String> classNames)
    {
        // The second function maps an ARType to its class's name and throws
        // UnsupportedOperationException when getARClass is null; the first tests that name for
        // exact membership in classNames.
        return new PredicateTypeFilter((name -> classNames.contains(name)), (ARType arType) -> {
            final ARType arClass;

            if ((arClass = arType.getARClass()) == null)
            {
                throw new UnsupportedOperationException("ARType has no ARClass: " + arType.getName());
            }

            return arClass.getName();
        });
    }

    public static PredicateTypeFilter forFilePaths(Set<String> corpusRootPaths)
    {
        // Matching is by substring: with the root "/src", a path such as "/a/src/b.cs" passes, and
        // an empty set lets nothing pass.
        return new PredicateTypeFilter((name -> corpusRootPaths.stream().anyMatch(name::contains)), AbstractRepresentationNode::getFilepath);
    }

    public NodeRepresentationFactory(final AnalysisOptions options, final ClassHierarchy hierarchy)
    {
        this.options = options;
        this.hierarchy = hierarchy;
        this.argumentResolver = new ArgumentResolver(options, hierarchy);
    }

    @Override
    public final Representation createRepresentation(final CallGraphNode caller,
                                                     final CallSite callSite)
    {
        final Binding binding;
        final CallGraphNode updated;

        if ((binding = options.resolver.resolve(caller, callSite)) == null)
        {
            return null;
        }

        // When the caller's target is a Wrapper, a node resolved from the caller's caller and that
        // target replaces the caller; if resolution yields null, the original caller is used.
        if (caller.getTarget() instanceof Wrapper)
        {
            if ((updated = Resolver.resolve(caller.getCaller(), caller.getTarget())) != null)
            {
                return new NodeWrapper(updated, binding);
            }
        }

        return new NodeWrapper(caller, binding);
    }

    @Override
    public final Representation createIndexedRepresentation(final CallGraphNode caller,
                                                            final CallSite callSite,
                                                            final int index)
    {
        final ArrayBinding binding;

        // The resolved binding is cast to ArrayBinding; any other binding type makes this throw
        // ClassCastException.
        if ((binding = (ArrayBinding) options.resolver.resolve(caller, callSite)) == null)
        {
            return null;
        }

        // The index is stored without any range check.
        return new IndexedNode(caller, callSite, binding, index);
    }

    @Override
    public final <T> Representation createValueRepresentation(final Key key,
                                                              final T value)
    {
        // When useValues is false, the value is dropped and only the looked-up key is kept.
        if (options.useValues)
        {
            return new ValueRepresentation<>(value, hierarchy.lookup(key));
        }

        return new SimpleRepresentation(hierarchy.lookup(key));
    }

    @Override
    public final Representation createDescriptorRepresentation(final CallGraphNode caller,
                                                               final Descriptor descriptor,
                                                               final Key key)
    {
        // Descriptor and object representations both go through the same argumentResolver.
        return argumentResolver.resolve(caller, descriptor, key);
    }

    @Override
    public final Representation createObjectRepresentation(final Object value,
                                                           final Key key)
    {
        return argumentResolver.resolve(value, key);
    }
}
