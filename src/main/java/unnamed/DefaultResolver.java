package unnamed;

import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IMethod;

/**
 * Chooses targets by the class hierarchy alone: a static call runs the method of the named class,
 * a dispatched call the method of the receiver's class, declared there or inherited.
 */
public class DefaultResolver implements Resolver {
    private final ClassHierarchy hierarchy;

    public DefaultResolver(ClassHierarchy hierarchy) {
        this.hierarchy = hierarchy;
    }

    /**
     * @return the method, or null when the class or the method is not in the hierarchy or the
     * method is abstract
     */
    @Override
    public MethodNode resolve(CallGraphNode node, CallSite site, ClassInfo receiver) {
        ClassInfo type = site.isStatic() ? hierarchy.findClass(site.reference.getClassRef()) : receiver;
        if (type == null) {
            return null;
        }
        IMethod method = hierarchy.hierarchy.resolveMethod(type.type, site.reference.reference.getSelector());
        return method == null || method.isAbstract() ? null : new ClassFileMethod(method);
    }

    /**
     * The class whose objects the site makes, or null when it is not in the hierarchy or is
     * abstract.
     */
    public Binding resolve(CallGraphNode node, CallSite site) {
        IClass type = hierarchy.hierarchy.lookupClass(site.reference.getClassRef().reference);
        if (type == null || type.isAbstract()) {
            return null;
        }
        return type.isArrayClass() ? new ArrayBinding(type) : new Binding(type);
    }
}
