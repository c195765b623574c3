package unnamed;

/**
 * Where a method's code lies: the package of its class.
 */
public final class ProgramPoint {
    private final String packageName;

    ProgramPoint(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return packageName;
    }
}
