/*
 * Runs one external command per instance and records its outcome. The constructor shortens long
 * Windows paths, and the fluent setters adjust behaviour before execute. execute makes a unique
 * temp folder and on Windows prefixes cmd /c. It starts the process with stdout and stderr sent to
 * unique log files or the null device, and waits up to the timeout. Afterwards it reads those
 * files into line lists and logs them. The run counts as failed on a start error, timeout,
 * interruption or non-zero exit status.
 */
package org.lorlerix.utils.command;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.files.UniqueNamesGenerator;

public class Command {

    private static final Logger logger = LoggerFactory.getLogger(Command.class);
    private static final Logger quickModeLogger = LoggerFactory.getLogger("quick_mode_logger");

    private static final String CANNOT_RUN_MORE_THAN_ONCE = "Cli command runner cannot run more than once, please create new instance";
    private static final Object lock = new Object();

    /**
     * Defaults to 900 seconds (15 * 60); each instance copies it in the constructor, so
     * setGlobalTimeout only affects commands created afterwards.
     */
    private static long globalTimeout = 15 * 60;




    /* --- Members --- */

    // timeout in seconds
    private long timeout;

    private String directory;

    private String pathToTemp;

    private FilesUtils filesUtils;

    /**
     * When null the child inherits this process's environment unchanged; otherwise these entries
     * are added over the inherited ones.
     */
    private Map<String, String> customEnvironment = null;

    private boolean addOsPrefix;

    private boolean executed;

    private boolean saveErrors;

    private boolean saveOutput;

    private boolean printOutput;

    private boolean printErrors;

    private boolean readOutput;

    private boolean readErrors;

    private List<String> args;

    private List<String> printableArgs;

    private File outputFile;

    private File errorOutputFile;

    private List<String> outputLines;

    private List<String> errorOutputLines;

    private Process process;

    private boolean errorInProcess;

    private boolean timeOutErrorInProcess;

    /* --- Constructors --- */

    public Command(String directory, String... parameters) {
        this(directory, Arrays.asList(parameters));
    }

    public Command(String directory, List<String> parameters) {
        // Copying into a LinkedList gives a mutable list that insertPrefix and addArgs can grow.
        // printableArgs then aliases the same list, so added arguments also appear in logs until
        // setPrintableArgs replaces it.
        this.args = CommandUtils.shortenPathsInArgs(new LinkedList<>(parameters));
        this.printableArgs = args;
        this.directory = CommandUtils.getShortPath(directory);
        this.saveOutput = true;
        this.saveErrors = true;
        this.printOutput = true;
        this.readOutput = true;
        this.printErrors = true;
        this.readErrors = true;
        this.addOsPrefix = true;
        this.outputLines = new LinkedList<>();
        this.errorOutputLines = new LinkedList<>();
        this.timeout = globalTimeout;
        process = null;
        this.filesUtils = new FilesUtils();
    }






    /* --- Public methods --- */

    public boolean execute() {
        // The temp folder is created on every call, including a repeated call that is then
        // rejected.
        pathToTemp = filesUtils.createTmpFolder(false, TempFolders.UNIQUE_CMD);

        try {
            // On a second call the exception is caught by the generic handler and only logged at
            // debug. The finally block still re-reads the earlier run's files, and the return
            // value reflects the earlier run's error flag.
            if (executed) {
                throw new MultipleExecutionException(CANNOT_RUN_MORE_THAN_ONCE);
            }
            if (addOsPrefix) {
                insertPrefix();
            }
            // Marked before the process starts, so a start failure still counts as the one
            // permitted run.
            executed = true;
            executeProcess();
        } catch (InterruptedException e) {
            // An interrupted wait stops the child and fails the run; the caller keeps the
            // interrupt.
            errorInProcess = true;
            // Only waitFor can throw InterruptedException here, and it runs after start succeeded,
            // so process is set.
            process.destroy();
            Thread.currentThread().interrupt();
            logger.debug("Command - execute: ", e);
        } catch (Exception e) {
            logger.debug("Command - execute: ", e);
        } finally {
            // Runs after success, failure or exception. A missing or empty file yields an empty
            // list rather than the old contents.
            if (readOutput){
                outputLines = getLinesOfFile(outputFile);
                if(printOutput){
                    printToLog(outputLines, "output");
                }
            }
            if (readErrors){
                errorOutputLines = getLinesOfFile(errorOutputFile);
                if(printErrors){
                    printToLog(errorOutputLines, "error");
                }
            }
        }
        return !isErrorInProcess();
    }

    /**
     * Insert "prefix" command for OS
     **/
    private void insertPrefix() {
        if (OsUtils.isWindows()) {
            args.add(0, "/c");
            args.add(0, "cmd");
            // When printableArgs is a separate list it needs its own prefix; when it is the same
            // list, adding again would duplicate it. For example, args [dir] become [cmd, /c,
            // dir].
            if (args != printableArgs) {
                printableArgs.add(0, "/c");
                printableArgs.add(0, "cmd");
            }
        }
    }

    private void printToLog(List<String> outputLines, String mode) {
        // The static lock keeps the lines of concurrently finishing commands from interleaving in
        // the log.
        synchronized (lock) {
            if (outputLines != null && !outputLines.isEmpty()) {
                logger.debug("Command result {} lines for '{}':",mode, StringUtils.join(printableArgs, " "));
                int lineIndex = 1;
                for (String currLine : outputLines) {
                    printLineByMode(mode, currLine, lineIndex);
                    lineIndex++;
                }
            }
        }
    }

    private List<String> getLinesOfFile(File outputLogFile) {
        List<String> output = new LinkedList<>();
        if (outputLogFile != null && outputLogFile.exists() && outputLogFile.length() > 0) {
            output = FilesUtils.readFileAsList(outputLogFile.getAbsolutePath());
        }
        return output;
    }

    private void printLineByMode(String mode, String currLine, int lineIndex) {
        if(mode.equals("output")){
            logger.debug("Read line #{}: {}", lineIndex, currLine);
        } else if (mode.equals("error")) {
            // Error lines go to the warning log and also to the quick-mode debug logger.
            warnWithQuickDebug("Read error line #{}: {}", lineIndex, currLine);
        }
    }

    /**
     * Runs the process with redirected output and waits for it up to the timeout
     *
     * @throws InterruptedException
     */
    private void executeProcess() throws InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(args);

        // Add custom environment variables if supplied
        if (customEnvironment != null) {
            pb.environment().putAll(customEnvironment);
        }

        pb.directory(new File(directory));

        outputFile = new File(pathToTemp, UniqueNamesGenerator.createUniqueName("cmdOutput", ".log"));
        errorOutputFile = new File(pathToTemp, UniqueNamesGenerator.createUniqueName("error", ".log"));
        String redirectToNull = OsUtils.isWindows() ? "nul" : "/dev/null";
        if (saveErrors) {
            pb.redirectError(errorOutputFile);
        } else {
            pb.redirectError(new File(redirectToNull));
        }
        if (saveOutput) {
            pb.redirectOutput(outputFile);
        } else {
            pb.redirectOutput(new File(redirectToNull));
        }
        // Input comes from the null device, so a child that reads stdin sees end of input instead
        // of blocking.
        pb.redirectInput(new File(redirectToNull));
        logger.debug("Command - executeProcess - timeout set to {}s", timeout);
        String printableCommandString = StringUtils.join(printableArgs, " ");
        logger.debug("Command - executeProcess - start execute command '{}' in '{}'", printableCommandString, directory);
        try {
            process = pb.start();
        } catch (IOException e) {
            errorInProcess = true;
            warnWithQuickDebug("Command - executeProcess - Command '{}' run Failed, Exception: {}", printableCommandString, e.getMessage());
            return;
        }
        // waitFor returns false on timeout but leaves the process running.
        boolean success = process.waitFor(timeout, TimeUnit.SECONDS);
        if (!success) {
            warnWithQuickDebug("Command - executeProcess - Timeout while running command {}, timeout = {} seconds", printableCommandString, timeout);
            errorInProcess = true;
            timeOutErrorInProcess = true;
        }
        // A timed-out process is still alive, so it is destroyed, and the method returns before
        // getExitStatus, whose exitValue call throws for a running process.
        if (process.isAlive() && (errorInProcess)) {
            warnWithQuickDebug("Command - executeProcess - error executing command '{}' destroying process", printableCommandString);
            process.destroy();
            return;
        }
        if (getExitStatus() != 0) {
            warnWithQuickDebug("Command - executeProcess - error in execute command '{}', Exit Status {}", printableCommandString, getExitStatus());
            errorInProcess = true;
        }
    }

    private void warnWithQuickDebug(String format, Object... params) {
        logger.warn(format, params);
        quickModeLogger.debug(format, params);

    }

    /* --- Setters --- */

    public Command setPrintableArgs(List<String> args) {
        this.printableArgs = args;
        return this;
    }

    public Command setCustomEnvironmentVariables(Map<String, String> customEnvironment) {
        this.customEnvironment = customEnvironment;
        return this;
    }


    // in seconds
    public Command setTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    public Command setPrintErrors(boolean printErrors) {
        this.printErrors = printErrors;
        return this;
    }

    public Command setReadOutput(boolean readOutput) {
        this.readOutput = readOutput;
        return this;
    }

    public Command setReadErrors(boolean readErrors) {
        this.readErrors = readErrors;
        return this;
    }

    public Command setSaveErrors(boolean saveErrors) {
        this.saveErrors = saveErrors;
        return this;
    }

    public Command setSaveOutput(boolean saveOutput) {
        this.saveOutput = saveOutput;
        return this;
    }

    public Command addArgs(String... parameters) {
        // Appends to args, and also to printableArgs while the two are the same list; arguments
        // added after setPrintableArgs will not appear in the log.
        CollectionUtils.addAll(this.getArgs(), parameters);
        return this;
    }

    public Command setPrintOutput(boolean printOutput) {
        this.printOutput = printOutput;
        return this;
    }

    /* --- Getters --- */

    public int getExitStatus() {
        // Returns 0 when the process never started, so a start failure shows status 0 while
        // isErrorInProcess is true.
        if (process != null) {
            return process.exitValue();
        }
        return 0;
    }

    public boolean isErrorOrEmptyOutput() {
        // Also true when readOutput was off, because outputLines then stays the empty list from
        // the constructor.
        return isErrorInProcess() || outputLines.isEmpty();
    }

    public boolean isErrorInProcess() {
        return errorInProcess;
    }

    public boolean isTimeOutErrorInProcess() {
        return timeOutErrorInProcess;
    }

    public File getOutputFile() {
        // Returns null when output was not saved, was never created or is empty.
        if (outputFile != null && outputFile.exists() && outputFile.length() > 0) {
            return outputFile;
        }
        return null;
    }

    public File getErrorOutputFile() {
        if (errorOutputFile != null && errorOutputFile.exists() && errorOutputFile.length() > 0) {
            return errorOutputFile;
        }
        return null;
    }

    public List<String> getOutputLines() {
        return outputLines;
    }

    public List<String> getErrorOutputLines() {
        return errorOutputLines;
    }

    public List<String> getArgs() {
        return args;
    }

    /* --- Static methods --- */

    public static void setGlobalTimeout(int timeoutSeconds) {
        globalTimeout = timeoutSeconds;
    }
}
