package unnamed;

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

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
