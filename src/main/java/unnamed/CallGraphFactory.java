package unnamed;

import java.io.File;
import java.util.Set;

/**
 * Makes the call-graph generators of the JavaScript analysis.
 */
public final class CallGraphFactory {

    private CallGraphFactory() {
    }

    /**
     * Makes the folder the call graphs are kept in, when it is missing.
     */
    public static void prepareDirectory(File directory) {
        directory.mkdirs();
    }

    /**
     * @param libraryDir the folder of the module the files belong to
     * @param mains      the files whose top-level code the graph starts from
     * @param files      every file of the graph, the mains among them
     */
    public static CallGraphGenerator createGenerator(File libraryDir, Set<File> mains, Set<File> files) {
        return new CallGraphGenerator(libraryDir, mains, files);
    }
}
