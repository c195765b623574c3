/*
 * Configures Logback at runtime. It sets the console threshold, puts a size-rolling file appender
 * on the root logger under a timestamped directory, and adds a separate non-additive quick-mode
 * file logger. A lazily created singleton registers itself with CleanupManager, so cleanup can
 * stop the quick-mode logger, detach the rolling appender and delete empty log files and
 * directories. setLoggerConfiguration either drops file logging when the level is "off" or
 * rebuilds the rolling appender, carrying the previous live file into the new directory when the
 * directory changes. activeLogDirectoryPath and activeLogFileLevel are shared between
 * configuration and cleanup.
 */
package org.lorlerix.utils.logger;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.shutdown.cleanup.CleanupManager;
import org.lorlerix.utils.shutdown.cleanup.ICleanupExecutor;

/**
 * Implements ICleanupExecutor so that CleanupManager can call executeCleanup on the single
 * instance.
 */
public class LoggerConfigurationManager implements ICleanupExecutor {

	// consts
    public static final int LOGBACK_DEFAULT_MAX_FILE_SIZE = 10; // 10 MB
    /**
     * This count includes the live file as well as the archives.
     */
    public static final int LOGBACK_DEFAULT_MAX_FILE_COUNT = 3;
    public static final String LOGBACK_DEFAULT_LOG_LEVEL = Level.DEBUG.levelStr;
    /**
     * A relative path, so it resolves against the process working directory.
     */
    public static final String LOGBACK_DEFAULT_LOCATION = Paths.get(".", "lorlerix").toString();
    private static final String ROLLING_APPENDER_NAME = "fileAppender";
    /**
     * Guards only the creation of the singleton.
     */
    private static final Object lock = new Object();
	/**
	 * Captured once at class load, so every call to getLogFileDirectoryName in a process yields
	 * the same timestamp, and reconfiguring with the same base path targets the same directory.
	 */
	private static final Date currentDate = new Date();

	/**
	 * Volatile so that the unlocked read in getInstance sees a fully constructed instance.
	 */
	private static volatile LoggerConfigurationManager instance = null;

    // members
    private String activeLogDirectoryPath = LOGBACK_DEFAULT_LOCATION;
    /**
     * Read by cleanup to decide whether every log file is deleted or only empty ones.
     */
    private String activeLogFileLevel = LOGBACK_DEFAULT_LOG_LEVEL;

    /**
     * Only getInstance calls this, so the instance is registered with CleanupManager at most once.
     */
    private LoggerConfigurationManager() {
        CleanupManager.addCleaner(this);
    }

	
	/* --- Override methods --- */

    @Override
    public void executeCleanup() {
        // Appenders are stopped and detached before deletion so that their files are closed when
        // the files are removed.
        stopLogger("quick_mode_logger");
        removeRollingFileAppender();
        handleLogFilesAndDirectoriesDeletion();
    }

	/* --- Public methods --- */

	/**
	 * @param wssFolderPath - WS folder path
     */
	public void setLoggerConfiguration(String logConsoleLevel, String logContext, int logFileMaxCount,
									   int logFileMaxSize, String logFileLevel, String logFilesDirPath,
									   String wssFolderPath) {

        // Stored before the branch so that a later cleanup also sees an "off" level.
        this.activeLogFileLevel = logFileLevel;
        if (StringUtils.isNotEmpty(logContext)) {
            // A null or empty logContext keeps the current contextId.
            LoggerFactory.contextId = logContext;
        }

        LoggerContext loggerContext = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
        updateConsoleLogLevel(loggerContext, logConsoleLevel);

		// Comparing against the literal tolerates a null level, which goes to the else branch;
		// addRollingFileAppender then defaults a blank level to DEBUG.
		if ("off".equalsIgnoreCase(activeLogFileLevel)) {
            removeRollingFileAppender();
            handleLogFilesAndDirectoriesDeletion();
        } else {
            String logFileDirectoryPath = getLogFileDirectoryName(wssFolderPath, logFilesDirPath);
            // Returns the previous live file path, or null when no rolling appender was attached.
            String logFileForCopy = removeRollingFileAppender();
            // The field starts at the default location, while new paths always end in a timestamp,
            // so the first configuration with file logging always attempts the copy. The copy is a
            // no-op when there was no previous file.
            if (activeLogDirectoryPath != null && !activeLogDirectoryPath.equals(logFileDirectoryPath)) {
                copyAndDeleteLogsDirectory(logFileForCopy, logFileDirectoryPath);
            }

            // Must be set before addRollingFileAppender, which builds every file path from this
            // field.
            activeLogDirectoryPath = logFileDirectoryPath;
            addRollingFileAppender(logFileMaxCount, logFileMaxSize, logFileLevel);
        }

		Logger root = loggerContext.getLogger("ROOT");
		Logger mapLog = loggerContext.getLogger("org.lorlerix");

		// set root level to lowest to allow inner logic to use all levels
		root.setLevel(ch.qos.logback.classic.Level.TRACE);

		// update the local logger holding all messages
		LogMapAppender appender = (LogMapAppender) mapLog.getAppender("collectToMap");
		// Without a collectToMap appender, only the root level changes.
		if (appender != null) {
			appender.setRootLevel(root.getLevel());
		}
    }

	/**
	 * Add a additional logging for quick mode
	 * @param quickModeFolder - Folder where to place the log
	 * @param tempFolder - Temp folder, we fall back to this in case quickModeFolder is not set
     */
	public void addQuickModeLogger(String quickModeFolder, String tempFolder) {
		// Fallback order is the given folder, then the temp folder's lorlerix subfolder, then
		// the default location.
		if (StringUtils.isBlank(quickModeFolder)) {
            if (StringUtils.isNotBlank(tempFolder)) {
                quickModeFolder = Paths.get(tempFolder, "lorlerix").toString();
            } else {
                quickModeFolder = LOGBACK_DEFAULT_LOCATION;
            }
		}

        // The file is opened with append off, so each call rewrites quick_mode.log. The logger is
        // not additive, so its messages never reach the root appenders. An earlier call's
        // appender is stopped first.
        stopLogger("quick_mode_logger");
        // The appender is named after the logger.
        addFileAppenderToLogger("quick_mode_logger", "quick_mode_logger",
                Paths.get(quickModeFolder, "quick_mode.log").toString(), Level.DEBUG);
	}

	public static LoggerConfigurationManager getInstance() {
	    // Fast path without locking once the instance exists.
	    if (instance != null) {
	        return instance;
        }

        synchronized (lock) {
            if (instance == null) {
                instance = new LoggerConfigurationManager();
            }
        }

        return instance;
    }

    /**
     * Creates the instance on first use, which also registers it for cleanup.
     */
    public static String getActiveLogDirectoryPath() { return getInstance().activeLogDirectoryPath; }


	/* --- Private methods --- */

    private void updateConsoleLogLevel(LoggerContext loggerContext, String logLevel) {
        // A null or blank level falls back to DEBUG.
        if (StringUtils.isBlank(logLevel)) {
            logLevel = LOGBACK_DEFAULT_LOG_LEVEL;
        }

        ConsoleAppender<ILoggingEvent> console = (ConsoleAppender<ILoggingEvent>) loggerContext.getLogger("ROOT")
                .getAppender("console");
        List<Filter<ILoggingEvent>> filtersList = console.getCopyOfAttachedFiltersList();
        // The level is changed only when the console has exactly one filter and that filter is a
        // ThresholdFilter; otherwise the console is left as configured.
        if (filtersList.size() == 1) {
            Filter<ILoggingEvent> filter = filtersList.get(0);
            if (filter instanceof ch.qos.logback.classic.filter.ThresholdFilter) {
                ch.qos.logback.classic.filter.ThresholdFilter thresholdFilter = (ch.qos.logback.classic.filter.ThresholdFilter) filter;
                thresholdFilter.setLevel(logLevel);
            }
        }
    }

    private void addRollingFileAppender(int maxFilesCount, int maxFileSize, String logLevel) {
        // Non-positive values fall back to defaults; for example, 0 and 0 give 3 files of 10 MB
        // each.
        if (maxFilesCount <= 0) {
            maxFilesCount = LOGBACK_DEFAULT_MAX_FILE_COUNT;
        }
        if (maxFileSize <= 0) {
            maxFileSize = LOGBACK_DEFAULT_MAX_FILE_SIZE;
        }

        if (StringUtils.isBlank(logLevel)) {
            logLevel = LOGBACK_DEFAULT_LOG_LEVEL;
        }

        LoggerContext loggerContext = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();

        RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<ILoggingEvent>();
        appender.setName(ROLLING_APPENDER_NAME);
        // The live file always uses index 0, and archives take 1 and upward.
        appender.setFile(Paths.get(activeLogDirectoryPath, "lorlerix.0.log").toString());
        appender.setContext(loggerContext);

        // Create filter for the log level
        ThresholdFilter filter = new ThresholdFilter();
        filter.setLevel(logLevel);
        // Filter, encoder and policies are each started before the appender that uses them.
        filter.start();

        // Create encoder
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setPattern("[%level] [%d{\"yyyy-MM-dd HH:mm:ss,SSS Z\"}] - %msg%n");
        encoder.setContext(loggerContext);
        encoder.start();

		// Create a fixed window rolling policy
        FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
		rollingPolicy.setFileNamePattern(Paths.get(activeLogDirectoryPath, "lorlerix.%i.log").toString());
        rollingPolicy.setMinIndex(1);
        // Archives use indexes 1 to count-1, so the total includes the live file. For example,
        // count 3 gives lorlerix.0.log, lorlerix.1.log and lorlerix.2.log.
        rollingPolicy.setMaxIndex(maxFilesCount - 1); // index start from 0
        rollingPolicy.setContext(loggerContext);
        // The parent link gives the policy the live file name that it renames on rollover.
        rollingPolicy.setParent(appender);
        rollingPolicy.start();

        // Set max size
        SizeBasedTriggeringPolicy<ILoggingEvent> triggerPolicy = new SizeBasedTriggeringPolicy<>();
        // Computed in long arithmetic: 10 gives 10 * 1048576 = 10485760 bytes, and large sizes do
        // not overflow int.
        triggerPolicy.setMaxFileSize(new FileSize((1024L * 1024L) * maxFileSize));
        triggerPolicy.start();

        // Assembly the appender
        appender.addFilter(filter);
        appender.setEncoder(encoder);
        appender.setRollingPolicy(rollingPolicy);
        appender.setTriggeringPolicy(triggerPolicy);

        // Started only after filter, encoder and both policies are set.
        appender.start();

        // Add the new appender
        Logger logger = loggerContext.getLogger("ROOT");
        // Attached to root, so events from every additive logger reach it, subject to the
        // threshold filter.
        logger.addAppender(appender);
    }

    private String removeRollingFileAppender() {
        LoggerContext loggerContext = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
        Logger logger = loggerContext.getLogger("ROOT");
        Appender<ILoggingEvent> appender = logger.getAppender(ROLLING_APPENDER_NAME);
        if (appender == null) {
            return null;
        }

        if (appender.isStarted()) {
            appender.stop();
        }

        logger.detachAppender(appender);

        // The path of the live file, lorlerix.0.log in the old directory, which the caller may
        // copy.
        return ((RollingFileAppender<ILoggingEvent>) appender).getFile();
    }

    private void stopLogger(String loggerName) {
        LoggerContext loggerContext = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
        ch.qos.logback.classic.Logger logger = loggerContext.getLogger(loggerName);
        // getLogger creates the logger if it doesn't exist, so this also works before any
        // quick-mode logger was added.
        logger.detachAndStopAllAppenders();
    }

	private void addFileAppenderToLogger(String appenderName, String loggerName, String filePath, Level level) {
        LoggerContext loggerContext = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();

		// Create encoder
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setPattern("[%level] %msg%n");
        encoder.setContext(loggerContext);
		encoder.start();

		// Create FileAppender
        FileAppender<ILoggingEvent> fileAppender = new FileAppender<ILoggingEvent>();
		fileAppender.setName(appenderName);
		fileAppender.setFile(filePath);
		fileAppender.setEncoder(encoder);
		fileAppender.setContext(loggerContext);
		fileAppender.setAppend(false);
		fileAppender.start();

		// Attach the file appender to the logger
        ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger(loggerName);
		logger.addAppender(fileAppender);
        logger.setLevel(level);
        logger.setAdditive(false);
	}

    private String getLogFileDirectoryName(String wssFolderPath, String logFilePath) {
        if (StringUtils.isBlank(logFilePath)) {
            if (StringUtils.isNotBlank(wssFolderPath)) {
                logFilePath = Paths.get(wssFolderPath, "lorlerix").toString();
            } else {
                logFilePath = LOGBACK_DEFAULT_LOCATION;
            }
        }

        // kk is the hour from 1 to 24. The English locale keeps day and month names independent of
        // the system locale, and dots replace colons between time parts.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE-MMM-dd-yyyy-kk.mm.ss", Locale.ENGLISH);
        String stringDate = simpleDateFormat.format(currentDate);

        // Produces base/timestamp, with the base being the given directory, else
        // wssFolderPath/lorlerix, else the default location.
        return Paths.get(logFilePath, stringDate).toString();
    }

    /**
     * When isLogFilesLevelOff is true, every regular file is deleted regardless of size.
     * Subdirectories are never deleted, so a directory that still holds one survives.
     */
    private void deleteEmptyLogFiles(String logDirectoryPath, boolean isLogFilesLevelOff) {
        try {
            File logDirectory = new File(logDirectoryPath);
            if (logDirectory.exists() && logDirectory.isDirectory()) {
                File[] files = logDirectory.listFiles();
                if (files != null) {
                    // First, for each file, delete it if it's empty
                    for (File currentFile : files) {
                        // forceDelete throws on failure, which ends the loop and skips the
                        // remaining files and the directory.
                        if (currentFile.isFile() && (currentFile.length() == 0 || isLogFilesLevelOff)) {
                            FileUtils.forceDelete(currentFile.getAbsoluteFile());
                        }
                    }
                }

                // Check if the log directory is now empty, if so, delete it too
                files = logDirectory.listFiles();
                // Listed again after the deletions; a null listing also leads to an attempt to
                // delete the directory.
                if (files == null || files.length == 0) {
                    FileUtils.forceDelete(logDirectory);
                }
            }
        } catch (Exception ex) {
            // Every failure is caught and reported here, so cleanup and reconfiguration continue.
            System.err.println("deleteLogsFolder - couldn't delete logs folder: " +
                    logDirectoryPath + " - Reason: " + ex.getMessage());
        }
    }

    private void copyAndDeleteLogsDirectory(String sourcePath, String destinationPath) {
        // Nothing to carry over when no rolling appender was attached.
        if (StringUtils.isBlank(sourcePath)) {
            return;
        }
        File logFile = new File(sourcePath);
        File destinationDirectory = new File(destinationPath);
        // isFile is false for a missing path as well as for a directory.
        if (!logFile.isFile()) {
            return;
        }
        try {
            // copyFileToDirectory creates the destination directory if needed and keeps the name
            // lorlerix.0.log, so the new rolling appender, which writes to that same name,
            // continues in the copied file.
            FileUtils.copyFileToDirectory(logFile, destinationDirectory);
        } catch (IOException ex) {
            System.err.println("copyAndDeleteLogsDirectory - src:" + sourcePath + " dist:" + destinationPath +
                    " exception: " + ex.getMessage());
            // On a failed copy the source is kept, and the new directory starts without it.
            return;
        }

        // The source file is deleted only once it is copied.
        FilesUtils.deleteDirectoryOrFile(logFile);
    }

    private void handleLogFilesAndDirectoriesDeletion() {
		// Uses the level from the latest configuration.
		boolean isLogFileLevelOff = "off".equalsIgnoreCase(activeLogFileLevel);
        deleteEmptyLogFiles(activeLogDirectoryPath, isLogFileLevelOff);
        // The default location is cleared only of empty files, since it is both the initial
        // directory and a fallback for other paths.
        deleteEmptyLogFiles(LoggerConfigurationManager.LOGBACK_DEFAULT_LOCATION, false);
    }

}
