package unnamed;

import com.ibm.wala.classLoader.ShrikeClass;

/**
 * A class read from a class file, whose constant pool holds the methods its lambdas stand for; as
 * a method of a trace, the synthetic method of a lambda, whose target is the method the lambda
 * stands for.
 */
public class LambdaMethodRef extends ClassInfo {
    public Object target;

    LambdaMethodRef(ShrikeClass type) {
        super(type);
    }

    public BootstrapInfo getBootstrapInfo() {
        return new BootstrapInfo(new ConstantPool(((ShrikeClass) type).getReader().getCP()));
    }

    /**
     * What the bootstrap arguments of the class's invokedynamic instructions point into.
     */
    public static final class BootstrapInfo {
        public final ConstantPool pool;

        BootstrapInfo(ConstantPool pool) {
            this.pool = pool;
        }
    }
}
