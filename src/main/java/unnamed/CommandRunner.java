package unnamed;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Runner whose baseArgs precede the two per-call arguments.
 */
public final class CommandRunner extends ProcessRunner {
    public List<String> baseArgs = new LinkedList<>();

    public CommandRunner(String executable, Consumer<String> errorStream) {
        super(executable, errorStream);
    }

    public final String runWithArgs(String inputPath, String outputPath) {
        List<String> commands = new LinkedList<>(this.baseArgs);
        commands.addAll(Arrays.asList(inputPath, outputPath));
        return this.execute(commands);
    }
}
