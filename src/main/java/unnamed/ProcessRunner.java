package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.zeroturnaround.exec.MessageLoggers;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;

public abstract class ProcessRunner {
    private String executable;
    /**
     * Default working directory is the system temp directory unless a constructor supplies one.
     */
    private File workingDirectory = FileUtils.getTempDirectory();
    private final Consumer<String> logger;

    public ProcessRunner(String executable, File workingDirectory, Consumer<String> logger) {
        this(executable, logger);
        this.workingDirectory = workingDirectory;

    }

    protected ProcessRunner(String executable, Consumer<String> logger) {
        this.executable = executable;
        // Every construction installs a new global security manager that permits everything.
        System.setSecurityManager(new PermissiveSecurityManager());
        this.logger = logger;
    }

    /**
     * Runs the executable with the given arguments, returning stdout as UTF-8; stderr is captured
     * for the failure report.
     */
    protected final String execute(List<String> args) {
        List<String> commands = new LinkedList<>(args);
        commands.add(0, executable);
        File exeFile = new File(executable);
        // Non-Windows: execute bits are added for owner, group and others; a failure is only
        // logged, and the run still goes ahead.
        if (!HierarchyFactory.isWindows()) {
            try {
                Path path = exeFile.toPath();
                Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(path);
                permissions.add(PosixFilePermission.OTHERS_EXECUTE);
                permissions.add(PosixFilePermission.GROUP_EXECUTE);
                permissions.add(PosixFilePermission.OWNER_EXECUTE);
                Files.setPosixFilePermissions(path, permissions);
            } catch (IOException e) {
                this.logger.accept("Failed to change file permissions: " + e.getMessage());
            }
        }

        try {
            ProcessResult result;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            Throwable t = null;

            String output;
            try {
                output = (result = (new ProcessExecutor()).directory(workingDirectory).command(commands).readOutput(true).setMessageLogger(MessageLoggers.NOP).redirectError(stream).execute()).outputUTF8();
                String errorStream = stream.toString("UTF-8");
                int exitValue;
                // A nonzero exit raises CommandFailedException carrying the captured stderr.
                if ((exitValue = result.getExitValue()) != 0) {
                    String command = commands.toString();
                    throw new CommandFailedException(command, exitValue, errorStream);
                }

            } catch (Throwable e) {
                t = e;
                throw e;
            } finally {
                // Close errors are attached as suppressed to the original failure rather than
                // replacing it.
                if (t != null) {
                    try {
                        stream.close();
                    } catch (Throwable suppressed) {
                        t.addSuppressed(suppressed);
                    }
                } else {
                    stream.close();
                }
            }

            return output;
        } catch (CommandFailedException e) {
            throw e;
        } catch (Exception e) {
            String commandLine = String.join(" ", commands);
            throw new RuntimeException(String.format("Executor failed for command %s, message %s", commandLine, e.getMessage()), e);
        }
    }
}
