/*
 * Runs one external command with stderr merged into stdout, reads the combined output as UTF-8
 * into output, and returns the exit status. Environment edits change the ProcessBuilder's
 * environment map, so they apply only to runs started after them.
 */
package unnamed;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;

final public class MergedOutputProcessRunner {

    public String output;
    private Consumer<String> outputConsumer; public final ProcessBuilder processBuilder;

    public MergedOutputProcessRunner(String cwd, String... cmdLine) {
        File f = new File(cwd);
        processBuilder = new ProcessBuilder(cmdLine).directory(f).redirectErrorStream(true);
    }

    /**
     * Without a directory the child inherits the current working directory.
     */
    public MergedOutputProcessRunner(String[] cmdLine) {
        processBuilder = new ProcessBuilder(cmdLine).redirectErrorStream(true);
    }

    public final int run() {
        try {
            Process process = processBuilder.start();
            InputStream stream = process.getInputStream();
            // Reading to end of stream blocks until the process closes its output. The 60 second
            // wait below starts only after that.
            String out = IOUtils.toString(stream, StandardCharsets.UTF_8.name());

            if (outputConsumer != null) {
                outputConsumer.accept(out);
            }

            output = out;
            // The waitFor result is ignored. If the process is still alive after 60 seconds,
            // exitValue throws IllegalThreadStateException, which the handler below wraps.
            process.waitFor(60L, TimeUnit.SECONDS);
            return process.exitValue();
        } catch (Exception e) {
            // A command that cannot start, an interrupted wait or a read failure all surface as
            // this unchecked exception, with the cause attached.
            throw new RuntimeException("Failed executing process ", e);
        }
    }

    public final void addEnvironment(Map<String, String> env) {
        processBuilder.environment().putAll(env);
    }

    public final void removeEnvironment(Set<String> keys) {
        Map env = processBuilder.environment();

        for (String key : keys) {
            env.remove(key);
        }
    }
}
