package unnamed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Static helpers shared by the analyzers.
 */
public final class HierarchyFactory {

    private HierarchyFactory() {
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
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
