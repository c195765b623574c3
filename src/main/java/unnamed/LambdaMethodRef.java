package unnamed;

import com.ibm.wala.classLoader.IMethod;

/**
 * The synthetic method of a lambda; target is the method the lambda stands for.
 */
public class LambdaMethodRef extends ClassInfo {
    public Object target;

    LambdaMethodRef(IMethod method, LambdaTarget target) {
        super(method);
        this.target = target;
    }
}
