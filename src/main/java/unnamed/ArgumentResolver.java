package unnamed;

/**
 * Gives the objects of a type one abstract object, the class's own.
 */
public final class ArgumentResolver {
    private final ClassHierarchy hierarchy;

    public ArgumentResolver(AnalysisOptions options, ClassHierarchy hierarchy) {
        this.hierarchy = hierarchy;
    }

    /**
     * The exception of the type that the instruction at descriptor throws; null when the hierarchy
     * lacks the class.
     */
    public Representation resolve(CallGraphNode caller, Descriptor descriptor, Key key) {
        return of(key);
    }

    /**
     * The constant value of the type; null for a null value or when the hierarchy lacks the class.
     */
    public Representation resolve(Object value, Key key) {
        return value == null ? null : of(key);
    }

    private Representation of(Key key) {
        ClassInfo type = hierarchy.lookup(key);
        return type == null ? null : new SimpleRepresentation(type);
    }
}
