package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the published type-dependency exporter of a tool folder with dotnet. The exporter writes
 * the DOT graphs, imports.json and fullTypeNames.json of the application; a failure is thrown as a
 * RuntimeException whose message holds the tool's error output.
 */
public class DotNetExporter {
    private final String toolDir;
    private final ExporterMode mode;
    private final String[] args;

    public DotNetExporter(String toolDir, ExporterMode mode, String[] args) {
        this.toolDir = toolDir;
        this.mode = mode;
        this.args = args;
    }

    public String run(File cwd) {
        File dir = new File(toolDir);
        List<String> command = new ArrayList<>();
        command.add(new File(dir, "bin/Release/" + DotnetVersion.DEFAULT.folderName + "/publish/" + dir.getName() + ".dll").getPath());
        command.addAll(Arrays.asList(args));
        try {
            return new Runner(cwd).run(command);
        } catch (CommandFailedException e) {
            throw new RuntimeException(e.getMessage() + " (" + mode + "): " + e.output, e);
        }
    }

    private static final class Runner extends ProcessRunner {
        Runner(File cwd) {
            super("dotnet", cwd, message -> {
            });
        }

        String run(List<String> command) {
            return execute2(command);
        }
    }
}
