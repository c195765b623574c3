package unnamed;

import com.ibm.wala.core.util.strings.Atom;
import com.ibm.wala.types.MethodReference;

/**
 * A called method as a call names it: its class, its name and its descriptor, over WALA's method
 * reference.
 */
public final class CallReference implements NameAndType {
    final MethodReference reference;
    public final Atom name;
    /**
     * The method's return type.
     */
    public final TypeDescriptor descriptor;

    CallReference(MethodReference reference) {
        this.reference = reference;
        this.name = reference.getName();
        this.descriptor = new TypeDescriptor(reference.getReturnType());
    }

    /**
     * @param descriptor "(Ljava/lang/Object;)V"
     */
    public static CallReference of(TypeDescriptor owner, String name, String descriptor) {
        return new CallReference(MethodReference.findOrCreate(owner.reference, name, descriptor));
    }

    /**
     * The class that declares the method.
     */
    public TypeDescriptor getClassRef() {
        return new TypeDescriptor(reference.getDeclaringClass());
    }

    /**
     * The class that declares the method.
     */
    public TypeDescriptor getDescriptor() {
        return getClassRef();
    }

    @Override
    public Info getInfo() {
        return new Info(new Name(new Location(ProgramPoint.of(reference.getDeclaringClass().getName()))));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CallReference && reference.equals(((CallReference) other).reference);
    }

    @Override
    public int hashCode() {
        return reference.hashCode();
    }

    @Override
    public String toString() {
        return reference.getSignature();
    }
}
