package unnamed;

import java.util.Collection;
import java.util.stream.Collectors;

import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.ipa.cha.IClassHierarchy;

/**
 * The class hierarchy of an analysis scope, over WALA's class hierarchy.
 */
public class ClassHierarchy {
    final IClassHierarchy hierarchy;
    private final AnalysisScope scope;

    ClassHierarchy(IClassHierarchy hierarchy, AnalysisScope scope) {
        this.hierarchy = hierarchy;
        this.scope = scope;
    }

    ClassHierarchy(IClassHierarchy hierarchy) {
        this(hierarchy, new AnalysisScope(hierarchy.getScope()));
    }

    public int getNumberOfClasses() {
        return hierarchy.getNumberOfClasses();
    }

    /**
     * @return the class, or null when the scope has none of that name
     */
    public Binding lookupClass(TypeReference typeReference) {
        IClass type = hierarchy.lookupClass(typeReference.reference);
        return type == null ? null : new Binding(type);
    }

    /**
     * @return the class, or null when the scope has none of that name (a class of a loader's
     * parent loader is found too)
     */
    public ClassInfo findClass(TypeDescriptor type) {
        IClass found = hierarchy.lookupClass(type.reference);
        return found == null ? null : ClassInfo.of(found);
    }

    /**
     * The classes that implement the interface, directly or through a superclass or interface.
     */
    public Collection<ClassInfo> getImplementors(TypeDescriptor type) {
        return toClasses(hierarchy.getImplementors(type.reference));
    }

    /**
     * The class and all its direct and indirect subclasses.
     */
    public Collection<ClassInfo> getSubclasses(TypeDescriptor type) {
        return toClasses(hierarchy.computeSubClasses(type.reference));
    }

    private static Collection<ClassInfo> toClasses(Collection<IClass> types) {
        return types.stream().map(ClassInfo::of).collect(Collectors.toList());
    }

    /**
     * The method a call to the reference runs when the receiver is of the named class: the one
     * declared there or inherited; null when there is none.
     */
    public MethodNode lookupMethod(CallReference reference) {
        IMethod method = hierarchy.resolveMethod(reference.reference);
        return method == null ? null : new ClassFileMethod(method);
    }

    public MethodNode getNode(CallReference reference) {
        return lookupMethod(reference);
    }

    /**
     * @return the class of the key's type, or null when the scope has none of that name
     */
    public ClassInfo lookup(Key key) {
        return findClass(key.type);
    }

    public AnalysisScope getScope() {
        return scope;
    }
}
