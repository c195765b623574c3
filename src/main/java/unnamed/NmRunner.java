package unnamed;

import java.io.File;
import java.util.Collections;
import java.util.function.Consumer;

/**
 * Runs binutils' nm on an object file and returns its symbol table as nm prints it.
 */
public final class NmRunner extends ProcessRunner {

    public NmRunner(File workingDirectory, Consumer<String> logger) {
        super("nm", workingDirectory, logger);
    }

    public final String run(String objectFile) {
        return execute(Collections.singletonList(objectFile));
    }
}
