package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The script text of one source file, as a module: the file's code wrapped in a CommonJS module
 * function.
 */
public interface ModuleSource {

    InputStream openStream() throws IOException;
}
