package unnamed;

/**
 * Where a method's code lies: the package of its class.
 */
public final class ProgramPoint {
    private final String packageName;

    ProgramPoint(String packageName) {
        this.packageName = packageName;
    }

    /**
     * The package of the named class ("" for the default package).
     */
    static ProgramPoint of(com.ibm.wala.types.TypeName type) {
        return new ProgramPoint(type.getPackage() == null ? "" : type.getPackage().toString().replace('/', '.'));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProgramPoint && packageName.equals(((ProgramPoint) o).packageName);
    }

    @Override
    public int hashCode() {
        return packageName.hashCode();
    }

    @Override
    public String toString() {
        return packageName;
    }
}
