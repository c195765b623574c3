package unnamed;

/**
 * The objects of a class, whoever makes them.
 */
public final class SimpleRepresentation implements Representation {
    final ClassInfo type;

    public SimpleRepresentation(ClassInfo type) {
        this.type = type;
    }
}
