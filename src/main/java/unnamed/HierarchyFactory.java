package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.api.model.VulnerableEntity;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

/**
 * Static helpers shared by the analyzers.
 */
public final class HierarchyFactory {

    private HierarchyFactory() {
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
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
     * Puts the located form of an element in place of the element as given; an element that was
     * not located (null) stays as it is.
     */
    public static void recordElement(AnalysisLibVulnerability vulnerability, String original, String located) {
        if (located == null || located.equals(original)) {
            return;
        }
        for (VulnerableElement element : vulnerability.getElements()) {
            if (original.equals(element.getElement())) {
                VulnerableEntity entity = new VulnerableEntity(located, element.getStartLine(), element.getEndLine());
                entity.setNamespace(element.getNamespace());
                entity.setClassName(element.getClassName());
                vulnerability.removeElementWithName(original);
                vulnerability.addElement(new VulnerableElement(entity));
                return;
            }
        }
    }
}
