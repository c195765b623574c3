package org.lorlerix.utils.files;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesScannerTest {

    @TempDir
    Path root;

    private void touch(String relative) throws IOException {
        Path file = root.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.createFile(file);
    }

    @Test
    void antAndRegexPatterns() throws IOException {
        touch("package.json");
        touch("node_modules/a/package.json");
        touch("node_modules/@s/b/package.json");
        touch("node_modules/a/node_modules/c/package.json");
        touch("lib/Foo.DLL");
        FilesScanner scanner = new FilesScanner();
        String dir = root.toString();

        // "**/" also matches no folder at all
        assertArrayEquals(new String[]{"node_modules/@s/b/package.json", "node_modules/a/node_modules/c/package.json",
                        "node_modules/a/package.json", "package.json"},
                scanner.getDirectoryContent(dir, new String[]{"**/package.json"}, new String[0], true, false, false));
        // top-level packages only, as the npm global resolver asks
        assertArrayEquals(new String[]{"node_modules/@s/b/package.json", "node_modules/a/package.json"},
                scanner.getDirectoryContentByFileWalker(dir, new String[]{"node_modules/**/package.json"},
                        new String[]{"node_modules/**/node_modules/**"}, true, false, false, false));
        // an excluded folder is not entered; folders are listed too
        assertArrayEquals(new String[]{"lib", "lib/Foo.DLL", "package.json"},
                scanner.getDirectoryContentByFileWalker(dir, new String[]{"**/*"}, new String[]{"**/node_modules/**"},
                        true, false, true, true));
        // case-insensitive ant pattern and a regex include, absolute paths
        assertArrayEquals(new String[]{root.resolve("lib/Foo.DLL").toString()},
                scanner.getDirectoryContentWithAbsolutePath(dir, new String[]{"**/*.dll"}, new String[0], false, false));
        assertArrayEquals(new String[]{root.resolve("lib/Foo.DLL").toString()},
                scanner.getDirectoryContentWithAbsolutePath(dir, new String[]{"regex:.*Foo.*"}, new String[0], true, false));
        assertArrayEquals(new String[0], scanner.getDirectoryContent(root.resolve("none").toString(),
                new String[]{"**/*"}, new String[0], true, false, false));
    }
}
