package unnamed;

import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * A binding of a parameter to a set of types.
 */
public final class ParameterBinding {
    /**
     * The owner the binding applies to, such as a method or a container instance.
     */
    public final ARType type;
    public final String name;
    public final Set<ARType> types;

    public ParameterBinding(ARType type, String name, Set<ARType> types) {
        this.type = type;
        this.name = name;
        this.types = types;
    }
}
