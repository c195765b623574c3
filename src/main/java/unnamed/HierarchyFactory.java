package unnamed;

/**
 * Static helpers shared by the analyzers.
 */
public final class HierarchyFactory {

    private HierarchyFactory() {
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
