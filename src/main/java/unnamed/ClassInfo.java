package unnamed;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IClassLoader;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.classLoader.ShrikeClass;
import com.ibm.wala.types.TypeName;

/**
 * A class of the hierarchy, over WALA's class. A trace shows a called method as the ClassInfo of
 * that method: its class, its signature and the scope (application, extension or primordial) its
 * class was loaded in.
 */
public class ClassInfo {
    final IClass type;
    /**
     * The called method of a trace; null for a class.
     */
    final IMethod method;

    ClassInfo(IMethod method) {
        this.type = method.getDeclaringClass();
        this.method = method;
    }

    ClassInfo(IClass type) {
        this.type = type;
        this.method = null;
    }

    /**
     * The class, with its constant pool when it was read from a class file.
     */
    static ClassInfo of(IClass type) {
        return type instanceof ShrikeClass ? new LambdaMethodRef((ShrikeClass) type) : new ClassInfo(type);
    }

    public String getQualifiedClassName() {
        return new Binding(type).getName();
    }

    public Reference getReference() {
        return new Reference(method.getSignature());
    }

    /**
     * The name of the loader of the class, e.g. "Application".
     */
    public Object getScope() {
        return type.getClassLoader().getName();
    }

    public IClassLoader getClassLoader() {
        return type.getClassLoader();
    }

    /**
     * The loader of the class, as the analysis gives its language.
     */
    public ClassLoaderKind getProgram() {
        return new ClassLoaderKind(type.getClassLoader().getReference());
    }

    public ClassHierarchy getHierarchy() {
        return new ClassHierarchy(type.getClassHierarchy());
    }

    public Collection<MethodNode> getDeclaredMethods() {
        return type.getDeclaredMethods().stream().map(ClassFileMethod::new).collect(Collectors.toList());
    }

    /**
     * The declared and the inherited methods.
     */
    public Collection<MethodNode> getMethods() {
        return type.getAllMethods().stream().map(ClassFileMethod::new).collect(Collectors.toList());
    }

    public boolean isInterface() {
        return type.isInterface();
    }

    public boolean isAbstract() {
        return type.isAbstract();
    }

    public TypeDescriptor getTypeDescriptor() {
        return new TypeDescriptor(type.getReference());
    }

    public TypeDescriptor getDescriptor() {
        return getTypeDescriptor();
    }

    /**
     * "La/b/C".
     */
    public TypeName getInternalName() {
        return type.getName();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ClassInfo && type.equals(((ClassInfo) other).type)
                && Objects.equals(method, ((ClassInfo) other).method);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return method != null ? method.getSignature() : type.getName().toString();
    }

    public static final class Reference {
        public final String signature;

        Reference(String signature) {
            this.signature = signature;
        }
    }
}
