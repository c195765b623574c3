package unnamed;

/**
 * What a lambda stands for: the class that declares its method.
 */
public class LambdaTarget {
    public Binding declaringClass;
}
