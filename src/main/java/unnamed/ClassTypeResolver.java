package unnamed;

/**
 * Lets through only the values of one class.
 */
public class ClassTypeResolver implements TypeValue {
    public final ClassInfo classInfo;

    public ClassTypeResolver(ClassInfo classInfo) {
        this.classInfo = classInfo;
    }
}
