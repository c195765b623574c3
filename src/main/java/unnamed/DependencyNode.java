/*
 * Named vertex of a DotGraph, keyed by a string. Constructing one registers it in the graph's
 * verticesByName map under its key, which replaces any earlier vertex with the same key. Equality
 * and hashing use only the key and ignore the registry.
 */
package unnamed;

import java.util.Objects;

public final class DependencyNode
{
    private final String key;

    public final DotGraph registry;

    public DependencyNode(final String key, final DotGraph registry)
    {
        this.key = key;
        this.registry = registry;
        this.registry.verticesByName.put(this.key, this);
    }

    public final String getKey()
    {
        return key;
    }

    public final String quotedValue()
    {
        // The key is not escaped, so a key that contains a double quote produces an unbalanced
        // quoted value.
        return "\"" + key + "\"";
    }

    @Override
    public final boolean equals(final Object o)
    {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        DependencyNode that = (DependencyNode) o;

        return Objects.equals(key, that.key);
    }

    @Override
    public final int hashCode()
    {
        return key != null ? key.hashCode() : 0;
    }

    @Override
    public final String toString()
    {
        return "StringNode{" + "value='" + key + '\'' +
            '}';
    }
}
