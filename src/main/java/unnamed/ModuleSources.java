package unnamed;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Makes the module of a file that lies under a root folder. The module's text is the file's code
 * inside a CommonJS module function whose 7 header lines put the code's first line on line 8
 * (LineMappingVisitor subtracts those 7 lines).
 */
public final class ModuleSources {

    private ModuleSources() {
    }

    /**
     * @throws IllegalArgumentException when the file does not lie under root
     */
    public static ModuleSource forFile(File root, File file) {
        final Path rootPath;
        final Path filePath;
        try {
            rootPath = root.getCanonicalFile().toPath();
            filePath = file.getCanonicalFile().toPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (!filePath.startsWith(rootPath)) {
            throw new IllegalArgumentException(file + " is not under " + root);
        }
        final String name = rootPath.relativize(filePath).toString().replace('\\', '/');
        return () -> wrap(name, filePath);
    }

    private static InputStream wrap(String name, Path file) throws IOException {
        String code = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        String text = "// module " + name + "\n"
                + "(function () {\n"
                + "  var module = { exports: {} };\n"
                + "  var exports = module.exports;\n"
                + "  var __filename = \"" + name.replace("\"", "\\\"") + "\";\n"
                + "  var __dirname = \".\";\n"
                + "  (function (exports, module, __filename, __dirname) {\n"
                + code + "\n"
                + "  }).call(exports, exports, module, __filename, __dirname);\n"
                + "  return module.exports;\n"
                + "})();\n";
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
