package unnamed;

/**
 * The type of the values that are exactly of one class.
 */
public class ClassType extends JavaType {
    public ClassInfo classInfo;

    @Override
    public String toString() {
        return "ClassType<" + classInfo + ">";
    }

    @Override
    public int hashCode() {
        return classInfo.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && classInfo.equals(((ClassType) o).classInfo);
    }
}
