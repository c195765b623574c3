package unnamed;

/**
 * A type by loader and internal name ("La/b/C").
 */
public final class TypeReference {
    final com.ibm.wala.types.TypeReference reference;

    private TypeReference(com.ibm.wala.types.TypeReference reference) {
        this.reference = reference;
    }

    public static TypeReference find(TypeKind kind, String internalName) {
        return new TypeReference(com.ibm.wala.types.TypeReference.findOrCreate(kind.loader, internalName));
    }
}
