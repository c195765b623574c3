/*
 * Pairs a label with a set of ARType values; the set given to the constructor is stored and
 * returned as the same reference.
 */
package unnamed;

import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARType;

public final class TypedLiteral
{
    public final String label;
    private final Set<ARType> types;

    public TypedLiteral(final String label, final Set<ARType> types)
    {
        this.label = label;
        this.types = types;
    }

    public final Set<ARType> getTypes()
    {
        return types;
    }
}
