package unnamed;

import com.ibm.wala.core.util.strings.Atom;
import com.ibm.wala.types.ClassLoaderReference;

/**
 * The loader a class belongs to: the JDK's (bootstrap), the application's, or another one (its
 * libraries).
 */
public final class ClassLoaderKind {
    public static final ClassLoaderKind BOOTSTRAP = new ClassLoaderKind(ClassLoaderReference.Primordial);
    public static final ClassLoaderKind APPLICATION = new ClassLoaderKind(ClassLoaderReference.Application);

    final ClassLoaderReference reference;
    /**
     * The loader's name, as a class's loader gives it.
     */
    public final Atom loaderName;

    ClassLoaderKind(ClassLoaderReference reference) {
        this.reference = reference;
        this.loaderName = reference.getName();
    }

    /**
     * The language of the loader's classes.
     */
    public Language getLanguage() {
        return Language.Java;
    }

    /**
     * Makes the instructions of code built for the loader's methods.
     */
    public InstructionFactory getInstructionFactory() {
        return new InstructionFactory();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ClassLoaderKind && reference.equals(((ClassLoaderKind) other).reference);
    }

    @Override
    public int hashCode() {
        return reference.hashCode();
    }

    @Override
    public String toString() {
        return loaderName.toString();
    }
}
