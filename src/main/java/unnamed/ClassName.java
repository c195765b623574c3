package unnamed;

/**
 * A class by its dotted name, "a.b.C".
 */
public final class ClassName {
    public final String name;

    public ClassName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
