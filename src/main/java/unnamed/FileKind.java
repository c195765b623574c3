package unnamed;

/**
 * The possible types an accessory file can be.
 */
public enum FileKind {
    /**
     * An object file. Extensions: .obj, .o
     */
    OBJECT("o", "obj"),
    /**
     * A preprocessed file. Extension: .i
     */
    PREPROCESSED("i");

    /**
     * Extensions are stored without the leading dot and are tried in the order listed.
     */
    final String[] extensions;

    FileKind(String... extensions) {
        this.extensions = extensions;
    }
}
