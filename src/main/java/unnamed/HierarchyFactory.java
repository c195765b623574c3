package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.utils.OsUtils;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;

/**
 * Static helpers shared by the analyzers.
 */
public final class HierarchyFactory {

    private HierarchyFactory() {
    }

    /**
     * The class hierarchy of everything in the scope.
     */
    @lombok.SneakyThrows
    public static ClassHierarchy makeHierarchy(AnalysisScope scope) {
        return new ClassHierarchy(com.ibm.wala.ipa.cha.ClassHierarchyFactory.make(scope.scope), scope);
    }

    /**
     * The path a file is written to.
     */
    public static String outputPath(File file) {
        return file.getAbsolutePath();
    }

    public static boolean isWindows() {
        return OsUtils.isWindows();
    }

    public static String pickByPlatform(String windows, String other) {
        return forPlatform(windows, other);
    }

    public static <T> T forPlatform(T windows, T other) {
        return isWindows() ? windows : other;
    }

    /**
     * The canonical form of the path (its absolute form when that fails).
     */
    public static String resolvePath(String path) {
        File file = new File(path);
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /**
     * The dependency's modules by name, with their paths (the live map).
     */
    public static Map<String, String> getModuleMap(DependencyInfo dependency) {
        if (dependency.getAnalysisInputs() == null) {
            dependency.initAnalysisInputs();
        }
        Map<String, String> modules = dependency.getAnalysisInputs().getModulesToPaths();
        return modules != null ? modules : new HashMap<>();
    }

    /**
     * The module a dependency without a module map is imported as.
     */
    public static String getDefaultModule(DependencyInfo dependency) {
        return dependency.getArtifactId() == null ? "" : dependency.getArtifactId().toLowerCase().replace('-', '_');
    }

    public static boolean isPythonArtifact(DependencyInfo dependency) {
        return dependency.getDependencyType() == DependencyType.PYTHON;
    }

    /**
     * Renames the element as given to its located form, in place, so that every copy of the
     * vulnerability sees it; an element that was not located (null) keeps its name.
     */
    public static void recordElement(AnalysisLibVulnerability vulnerability, String original, String located) {
        if (located == null) {
            return;
        }
        vulnerability.getElements().stream().filter(element -> original.equals(element.getElement()))
                .forEach(element -> element.setElement(located));
        vulnerability.setElements(new HashSet<>(vulnerability.getElements()));
    }

    /**
     * Code text without whitespace, so two function bodies that differ only in layout compare
     * equal.
     */
    public static String normalize(String code) {
        return code.replaceAll("\\s+", "");
    }

    /**
     * The lines of a UTF-8 text file; a read failure comes out as the IOException itself.
     */
    @SneakyThrows
    public static List<String> readLines(Path path) {
        return Files.readAllLines(path);
    }
}
