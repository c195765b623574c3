package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import com.ibm.wala.core.util.config.AnalysisScopeReader;
import com.ibm.wala.types.ClassLoaderReference;
import com.ibm.wala.util.config.FileOfClasses;

/**
 * Builds the analysis scope of a class path: its first entry (the application's jar or class
 * folder) as application code, the other entries as its libraries (extension code), and the base
 * module (java.base) of the running JDK as the primordial code.
 */
public final class ScopeFactory {
    /**
     * WALA's own list of JDK packages (GUI, sun.*, jdk.*, ...) that hold no call into application
     * or library code.
     */
    private static final String DEFAULT_EXCLUSIONS = "Java60RegressionExclusions.txt";

    private ScopeFactory() {
    }

    /**
     * @param classesPath entries separated by the path separator
     * @param exclusions  a file of class-name patterns left out of the scope, or null for the
     *                    default list
     * @param loader      the loader of the caller; the JDK classes are those of the running Java
     */
    public static AnalysisScope createScope(String classesPath, File exclusions, ClassLoader loader) throws IOException {
        com.ibm.wala.ipa.callgraph.AnalysisScope scope = AnalysisScopeReader.instance.makeBasePrimordialScope(exclusions);
        if (exclusions == null) {
            try (InputStream defaults = AnalysisScopeReader.class.getClassLoader().getResourceAsStream(DEFAULT_EXCLUSIONS)) {
                scope.setExclusions(new FileOfClasses(defaults));
            }
        }
        String[] entries = classesPath.split(File.pathSeparator, 2);
        AnalysisScopeReader.instance.addClassPathToScope(entries[0], scope, ClassLoaderReference.Application);
        if (entries.length > 1 && !entries[1].isEmpty()) {
            AnalysisScopeReader.instance.addClassPathToScope(entries[1], scope, ClassLoaderReference.Extension);
        }
        return new AnalysisScope(scope);
    }
}
