package unnamed;

import com.ibm.wala.shrike.shrikeBT.Util;
import com.ibm.wala.types.ClassLoaderReference;
import com.ibm.wala.types.TypeName;
import com.ibm.wala.types.TypeReference;

/**
 * A type by its loader and its internal name ("La/b/C"), over WALA's type reference.
 */
public final class TypeDescriptor {
    public static final TypeDescriptor CONSTRUCTOR = new TypeDescriptor(TypeReference.JavaLangReflectConstructor);
    public static final TypeDescriptor METHOD = new TypeDescriptor(TypeReference.JavaLangReflectMethod);
    public static final TypeDescriptor OBJECT = new TypeDescriptor(TypeReference.JavaLangObject);
    public static final TypeDescriptor VOID = new TypeDescriptor(TypeReference.Void);

    final TypeReference reference;
    public final TypeName internalName;
    public final ClassLoaderKind loaderKind;
    public final Size size = new Size();
    public final Shape shape = new Shape();

    TypeDescriptor(TypeReference reference) {
        this.reference = reference;
        this.internalName = reference.getName();
        this.loaderKind = new ClassLoaderKind(reference.getClassLoader());
    }

    public static TypeDescriptor of(ClassLoaderKind kind, TypeName name) {
        return new TypeDescriptor(TypeReference.findOrCreate(kind.reference, name));
    }

    /**
     * @param internalName "La/b/C"
     */
    public static TypeDescriptor ofDescriptor(ClassLoaderReference loader, String internalName) {
        return new TypeDescriptor(TypeReference.findOrCreate(loader, internalName));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TypeDescriptor && reference.equals(((TypeDescriptor) other).reference);
    }

    @Override
    public int hashCode() {
        return reference.hashCode();
    }

    @Override
    public String toString() {
        return reference.toString();
    }

    /**
     * The number of slots a value of the type takes: 0 for void, 2 for long and double, else 1.
     */
    public final class Size {

        public int getSize() {
            return Util.getWordSize(internalName.toString());
        }
    }

    /**
     * Whether a value of the type can hold a call's arguments: an array type.
     */
    public final class Shape {

        public boolean isValid() {
            return reference.isArrayType();
        }
    }
}
