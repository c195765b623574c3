/*
 * Creates a new temporary directory prefixed lorlerix and returns its absolute path, or null if
 * creation fails.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class TempDirectories {

    public static Path createTempDir() {
        try {
            Path tempDirectory = Files.createTempDirectory("lorlerix");
            return tempDirectory.toAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }
}
