package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the published .NET tool of a tool folder with dotnet. Arguments given as null are left
 * out. Throws CommandFailedException (with the tool's error output) when it fails.
 */
public class DotNetCommand {
    private final String toolDir;
    private final DotnetVersion version;
    private final List<String> args = new ArrayList<>();

    public DotNetCommand(String toolDir, DotnetVersion version, String... args) {
        this.toolDir = toolDir;
        this.version = version;
        for (String arg : args) {
            if (arg != null) {
                this.args.add(arg);
            }
        }
    }

    public String run(File cwd) {
        File dir = new File(toolDir);
        String tool = new File(dir, "bin/Release/" + version.folderName + "/publish/" + dir.getName() + ".dll").getPath();
        Runner runner = new Runner(cwd);
        List<String> command = new ArrayList<>();
        command.add(tool);
        command.addAll(args);
        return runner.run(command);
    }

    private static final class Runner extends ProcessRunner {
        Runner(File cwd) {
            super("dotnet", cwd, message -> {
            });
        }

        String run(List<String> command) {
            return execute(command);
        }
    }
}
