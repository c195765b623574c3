package unnamed;

/**
 * File extensions of .NET assemblies and of the native libraries that ship beside them, in lower
 * case; an underscore-suffixed name stands for a packed file that is not on disk.
 */
public enum LibraryExtension {
    DLL_EXTENSION(".dll"),
    EXE_EXTENSION(".exe"),
    SO_EXTENSION(".so"),
    UNDERSCORE_EXTENSION("_"),
    DYLIB_EXTENSION(".dylib");

    public final String extension;

    LibraryExtension(String extension) {
        this.extension = extension;
    }
}
