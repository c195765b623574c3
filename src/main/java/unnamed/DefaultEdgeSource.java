package unnamed;

/**
 * The edge source for the methods of a class hierarchy.
 */
public class DefaultEdgeSource implements EdgeSource {
    private final ClassHierarchyScope scope;

    public DefaultEdgeSource(ClassHierarchyScope scope) {
        this.scope = scope;
    }
}
