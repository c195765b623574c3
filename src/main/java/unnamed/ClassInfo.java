package unnamed;

import com.ibm.wala.classLoader.IMethod;

/**
 * A called method as a trace shows it: its class, its signature and the scope (application,
 * extension or primordial) its class was loaded in.
 */
public class ClassInfo {
    final IMethod method;

    ClassInfo(IMethod method) {
        this.method = method;
    }

    public String getQualifiedClassName() {
        return new Binding(method.getDeclaringClass()).getName();
    }

    public Reference getReference() {
        return new Reference(method.getSignature());
    }

    /**
     * The name of the loader of the method's class, e.g. "Application".
     */
    public Object getScope() {
        return method.getDeclaringClass().getClassLoader().getName();
    }

    public static final class Reference {
        public final String signature;

        Reference(String signature) {
            this.signature = signature;
        }
    }
}
