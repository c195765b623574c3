package unnamed;

import java.util.Iterator;

import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * Finds .NET types by the assembly that declares them. Its subclasses build the code of the
 * call-graph nodes they handle rather than reading it.
 */
public abstract class TypeRegistry {

    /**
     * The type of the given name of the assembly at the path, parsed; null when it has none or
     * the assembly can't be parsed.
     */
    public static ARType findType(String path, String name) {
        try {
            return AnalysisParser.getParser(Language.DotNet).parse(new AssemblyTypeKey(path, name), null, null);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The code built for the node.
     */
    public abstract MethodCode getSummary(CallGraphNode node);

    public abstract MethodSummary getSummaryView(CallGraphNode node);

    /**
     * Whether this registry builds the node's code.
     */
    public abstract boolean isMethodHandleNode(CallGraphNode node);

    /**
     * The allocation sites of the node's code.
     */
    public abstract Iterator<AllocationSite> getAllocationSites(CallGraphNode node);

    /**
     * The call sites of the node's code.
     */
    public abstract Iterator<CallSite> getCallSites(CallGraphNode node);

    /**
     * Whether the node's code ignores that type as the type a factory in it returns.
     */
    public abstract boolean isIgnored(CallGraphNode node, ClassInfo type);

    /**
     * The instructions that define the values of the node's code.
     */
    public abstract ValueDefinitions wrap(CallGraphNode node);
}
