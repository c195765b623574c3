package unnamed;

import com.ibm.wala.core.util.strings.Atom;

/**
 * A called method of a class whose code is the summary a provider gives.
 */
public final class ResolvedSite implements Resolution {
    final CallReference reference;
    final Provider provider;
    final ClassInfo declaringClass;

    public ResolvedSite(CallReference reference, Provider provider, ClassInfo declaringClass) {
        this.reference = reference;
        this.provider = provider;
        this.declaringClass = declaringClass;
    }

    @Override
    public boolean isAbstract() {
        return false;
    }

    @Override
    public boolean isNative() {
        return false;
    }

    @Override
    public boolean isStatic() {
        return !provider.exact;
    }

    @Override
    public CallReference getReference() {
        return reference;
    }

    @Override
    public ClassInfo getDeclaringClass() {
        return declaringClass;
    }

    @Override
    public ClassInfo getClassInfo() {
        return declaringClass;
    }

    @Override
    public Atom getName() {
        return reference.name;
    }

    @Override
    public String getSignature() {
        return reference.reference.getSignature();
    }

    @Override
    public int getSlotCount() {
        return provider.getParameterCount();
    }

    @Override
    public TypeDescriptor getArgType(int i) {
        if (isStatic()) {
            return new TypeDescriptor(reference.reference.getParameterType(i));
        }
        return i == 0 ? declaringClass.getDescriptor() : new TypeDescriptor(reference.reference.getParameterType(i - 1));
    }

    @Override
    public TypeDescriptor getReturnType() {
        return reference.descriptor;
    }

    @Override
    public String toString() {
        return getSignature();
    }
}
