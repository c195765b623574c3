package unnamed;

/**
 * Lets through only the values of one class.
 */
public class SingleClassFilter implements TypeValue {
    public final ClassInfo classInfo;

    public SingleClassFilter(ClassInfo classInfo) {
        this.classInfo = classInfo;
    }
}
