package org.lorlerix.utils.command;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;

public class CommandUtils {

    private static final Logger logger = LoggerFactory.getLogger(CommandUtils.class);

    /**
     * On Windows, paths of this length or longer go through short-name conversion.
     */
    private static final int PATH_LENGTH_TO_CHECK = 220;

    private static Boolean isBashInstalled = null;

    /**
     * A concurrent cache with no eviction; entries last for the life of the process.
     */
    private static final Map<String, String> shortenedPaths = new ConcurrentHashMap<>();

    /**
     * return ~Windows short path if too long and running on windows
     **/
    public static String getShortPath(String path) {
        if (OsUtils.isWindows() && path.length() >= PATH_LENGTH_TO_CHECK) {
            return shortenPath(path);
        }
        return path;
    }

    private static String shortenPath(String path) {
        // checking if we already shortened this path
        String result = shortenedPaths.get(path);
        if (result != null) {
            return result;
        }

        boolean skipShorteningFilename = false;

        // Only paths strictly longer than the limit are split. The parent is shortened
        // recursively, so each ancestor over the limit is converted in turn.
        if (path.length() > PATH_LENGTH_TO_CHECK) {
            final Path p = Paths.get(path);

            String fDir = shortenPath(p.getParent().toAbsolutePath().toString());
            String fName = p.getFileName().toString();

            path = Paths.get(fDir, fName).toString();

            // For an existing file, only the directory part is shortened and the file name is kept
            // as is.
            if(p.toFile().isFile()) {
                skipShorteningFilename = true;
            }
        }

        if(skipShorteningFilename) {
            result = path;
        } else {
            result = windowsShortenPath(path);
        }

        // When the conversion fails, the path is returned with only its parent shortened, and
        // nothing is cached.
        if (result == null) {
            return path;
        }

        // The cache key is the rebuilt path, not the argument. A long input that was rebuilt
        // misses the cache on later calls.
        shortenedPaths.put(path, result);

        return result;
    }

    /**
     * @param path path to shorten
     * @return returns an Windows short path or null
     */
    private static String windowsShortenPath(String path) {

        // A result longer than 256 chars does not fit. GetShortPathName then returns the required
        // size, larger than the buffer, and the buffer is left unfilled; that counts as a failure.
        char[] result = new char[256];
        int length = Kernel32.INSTANCE.GetShortPathName(path, result, result.length);
        if (length == 0 || length > result.length) {
            logger.debug("getWindowsShortPath failed with exit code: {} for path: {}", Kernel32.INSTANCE.GetLastError(), path);
            return null;
        }
        return Native.toString(result);
    }

    /**
     * @return in case of running with Windows ay will return a list containing Shorted Paths values for valid paths that longer than 220 values
     */
    public static List<String> shortenPathsInArgs(List<String> args) {
        if (OsUtils.isWindows()) {
            args = args.stream()
                    .map(arg -> {
                        // Only arguments that name an existing file or directory are shortened, so
                        // long option values pass through unchanged.
                        if (arg.length() >= PATH_LENGTH_TO_CHECK) {
                            File file = new File(arg);
                            if (file.exists()) {
                                arg = getShortPath(arg);
                            }
                        }
                        return arg;
                    })
                    .collect(Collectors.toList());
        }
        return args;
    }

    /**
     * Create a script file with single line containing all method arguments
     *
     * @param commands representing commands to add to script
     * @return script path
     */
    public static String createScriptFileSingleLine(String... commands) {
        StringBuilder fullCommand = new StringBuilder();
        for (String command : commands) {
            fullCommand.append(command).append(" ");
        }
        return createScriptFile(fullCommand.toString().trim());
    }

    /**
     * Create a script file line for each command
     *
     * @param linesOfCommands representing commands to add to script
     * @return script path
     */
    public static String createScriptFile(String... linesOfCommands) {
        return createScriptFile(Arrays.asList(linesOfCommands));
    }

    /**
     * Create a script file line for each command
     *
     * @param linesOfCommands representing commands to add to script
     * @return script path
     */
    public static String createScriptFile(List<String> linesOfCommands) {
        FilesUtils filesUtils = new FilesUtils();
        String path = filesUtils.createTmpFolder(false, TempFolders.UNIQUE_CMD);
        String scriptPath = null;
        // Six random letters from code points 65 to 90, which is A to Z; the end bound 91 is
        // exclusive.
        String randomValue = RandomStringUtils.random(6, 65, 91, false, false);
        String filenamePrefix = randomValue + "_";
        boolean isWindows = OsUtils.isWindows();
        if (path == null) {
            return null;
        }

        // Only fills the cached flag. The result does not change the script written here.
        checkBashInstalled();

        if (isWindows) {
            scriptPath = Paths.get(path, filenamePrefix + "script.bat").toString();
        } else {
            scriptPath = Paths.get(path, filenamePrefix + "script.sh").toString();
        }
        final File file = new File(scriptPath);
        try (FileOutputStream fos = new FileOutputStream(file);
             OutputStreamWriter out = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
             BufferedWriter bufferedWriter = new BufferedWriter(out);) {

            // script header
            if (isWindows) {
                bufferedWriter.write("@echo off");
            } else {
                bufferedWriter.write("#!/bin/bash");
            }
            bufferedWriter.newLine();

            // write the script commands
            for (final String command : linesOfCommands) {
                bufferedWriter.write(command);
                bufferedWriter.newLine();
            }

            if (!isWindows) {
                boolean setExecutableSucceeded = file.setExecutable(true);
                if (!setExecutableSucceeded || !file.canExecute()) {
                    logger.debug("Failed to set file '{}' as executable file.", scriptPath);
                    // If failed to set file as executable, try run it from different path.
                    bufferedWriter.flush();
                    File newTempFile = Paths.get(".", "lorlerix", file.getName()).toFile();
                    // When the move returns null, scriptPath still points at the non-executable
                    // original.
                    newTempFile = FilesUtils.moveExecutableFile(file, newTempFile);
                    if (newTempFile != null) {
                        scriptPath = newTempFile.getAbsolutePath();
                        newTempFile.deleteOnExit();
                    }
                }
            }
        } catch (IOException e) {
            logger.debug("CommandUtils - createScriptFile - Exception ", e);
            return null;
        }

        List<String> fileAsList = FilesUtils.readFileAsList(scriptPath);
        logger.debug("Printing script contents - Start");
        fileAsList.forEach(logger::debug);
        logger.debug("Printing script contents - End");

        return scriptPath;
    }

    /**
     * Replaces secret args with '*' chars to disable printing secret data.
     * <p>
     * The assumption is that secret arguments are provided after each secret parameter.
     * For example - '--password' secret parameter must be followed by the secret argument '123'.
     *
     * @param args some arguments of command
     * @return printable arguments (secret parameters are followed by '*' args instead of the secret args)
     */
    public static List<String> getPrintableArgs(List<String> args, List<String> secretArgs) {
        boolean isSecretArg = false;
        final List<String> printableArgs = new LinkedList<>();
        for (String arg : args) {
            // The argument after a secret name is masked even when it is itself a secret name. The
            // mask flag is then set again, so the next argument is masked too.
            if (isSecretArg) {
                printableArgs.add("******");
                isSecretArg = false;
            } else {
                printableArgs.add(arg);
            }
            // A null arg never matches, so it passes through unmasked.
            for (String secretArg : secretArgs) {
                if (arg != null && arg.equals(secretArg)) {
                    isSecretArg = true;
                    break;
                }
            }
        }
        return printableArgs;
    }

    public static void setCommandPrintableArgs(Command cmd, List<String> secretArgs) {
        List<String> args = cmd.getArgs();
        List<String> printableArgs = getPrintableArgs(args, secretArgs);
        // The result is a new list, so insertPrefix later has to prefix it separately.
        cmd.setPrintableArgs(printableArgs);
    }

    private static void checkBashInstalled() {
        logger.debug("checkBashInstalled - START");
        if (!OsUtils.isWindows()) {
            // Checked once per process. The check runs a Command, which itself creates a temp
            // folder.
            if (isBashInstalled == null) {
                Command check = new Command(".", "bash", "--version");
                isBashInstalled = check.execute();
            }
        }
        logger.debug("checkBashInstalled - END");
    }
}
