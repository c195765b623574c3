package unnamed;

import java.io.File;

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
        try {
            return new DotNetCommand(toolDir, DotnetVersion.DEFAULT, args).run(cwd);
        } catch (CommandFailedException e) {
            throw new RuntimeException(e.getMessage() + " (" + mode + "): " + e.output, e);
        }
    }
}
