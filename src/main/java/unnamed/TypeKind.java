package unnamed;

import com.ibm.wala.types.ClassLoaderReference;

/**
 * The loader a type is looked up in.
 */
public enum TypeKind {
    APPLICATION(ClassLoaderReference.Application);

    final ClassLoaderReference loader;

    TypeKind(ClassLoaderReference loader) {
        this.loader = loader;
    }
}
