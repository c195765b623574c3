package unnamed;

/**
 * The Python files of the type analysis's own model (the WSCollection class of the collections
 * of a call's *args and **kwargs), extracted from the class path on first use.
 */
public final class PythonCoreLibrary extends ResourceExtractor {
    public static final PythonCoreLibrary instance = new PythonCoreLibrary();

    private PythonCoreLibrary() {
        this.libraryName = "python_core_lib";
        this.resourcePaths = new String[]{"python_core_lib/wscollection.py"};
    }
}
