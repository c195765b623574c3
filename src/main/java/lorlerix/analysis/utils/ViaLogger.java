/*
 * Provides one shared logger that writes timestamped lines to a text log in a temporary directory
 * and keeps the coded errors it has seen. log, and the methods built on it, write only after
 * setShouldWriteToFile(true); error with a MessageCode still records new messages and sets
 * hasErrors while writing is off. Once the current log exceeds the size limit, getFilename
 * switches to a new time-based name. Named data files go in a data folder beside the current log:
 * log(content, name) appends to them, while logToFile overwrites them with indented JSON and does
 * not check the write flag.
 */
package lorlerix.analysis.utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.exception.ExceptionUtils;

import unnamed.TempDirectories;
import unnamed.CodedMessage;

public enum ViaLogger {
    INSTANCE;

    public static final String BENCHMARK_DEBUG_FILENAME = "performance_debug_info.txt";
    public static final String DATA = "data";
    /**
     * getFilename starts a new log once the current file is larger than this, which is 20 × 1024 ×
     * 1024 bytes.
     */
    private static final int FILE_SIZE_IN_BYTES = 20971520; // 20 megabyte
    private static final String EOL = "\n";

    public static ViaLogger getInstance() {
        return INSTANCE;
    }

    /**
     * SimpleDateFormat is not thread-safe, and these formatters are shared by every thread that
     * logs, so each is used only while holding its lock.
     */
    private final SimpleDateFormat logNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    /**
     * Gives a 12-hour time with no date and no AM/PM marker, as in 01:05:09.
     */
    private final SimpleDateFormat messagesDateFormat = new SimpleDateFormat("hh:mm:ss");
    /**
     * Shared with callers through getMessages; error appends to it only messages not already
     * present by CodedMessage equality.
     */
    private final List<CodedMessage> messages = Collections.synchronizedList(new LinkedList<>());
    /**
     * Set by the first new coded error and never cleared in this class.
     */
    private boolean hasErrors;
    private Path euaLogsDirectory = getNewTempPath();
    private String logName = getNewLogName();
    private boolean shouldWriteToFile;

    private static Path getNewTempPath() {
        new TempDirectories();
        return TempDirectories.createTempDir();
    }

    /**
     * Later logs and data files go to the new folder; logName is kept, so the file name stays the
     * same.
     */
    public final void setNewTempPath() {
        euaLogsDirectory = getNewTempPath();
    }

    private String getNewLogName() {
        synchronized (logNameFormat) {
            return "log_" + logNameFormat.format(new Date()) + ".txt";
        }
    }

    public final List<CodedMessage> getMessages() {
        return messages;
    }

    public final void setShouldWriteToFile(boolean shouldWriteToFile) {
        this.shouldWriteToFile = shouldWriteToFile;
    }

    public final Path getEUALogsDirectory() {
        return this.euaLogsDirectory;
    }

    public final Path getFilename() {
        Path euaLog = Paths.get(getEUALogsDirectory().toString(), logName);
        // File.length is 0 for a file not yet created, so the first write keeps the start-up name.
        if (euaLog.toFile().length() > FILE_SIZE_IN_BYTES) {
            logName = getNewLogName();
            return Paths.get(getEUALogsDirectory().toString(), logName);
        }
        return euaLog;
    }

    public final void log(String message) {
        if (shouldWriteToFile) {
            CodedMessage msg = new CodedMessage(message);
            // Each line is the time prefix, a space and the CodedMessage text, appended to the log
            // chosen by getFilename.
            writeToFile(String.format("%s %s", getCurrentTimePrefix(), msg.toString()), getFilename().toAbsolutePath().toString());
        }
    }

    public final void log(String content, String messageName) {
        if (!shouldWriteToFile) {
            return;
        }

        // APPEND without CREATE needs the file to exist, which getDataLogfile ensures; a failure
        // is reported through error, which writes to the main log.
        try (BufferedWriter bw = Files.newBufferedWriter(getDataLogfile(messageName), StandardCharsets.UTF_8, StandardOpenOption.APPEND)) {
            bw.write(content);
            if (!content.endsWith(EOL)) {
                bw.write(EOL);
            }
        } catch (IOException e) {
            error("Failed logging message to dedicated logfile", e);
        }
    }

    public final <T> void logToFile(T messageContent, String messageName) {
        logToFile(messageContent, messageName, null);
    }

    /**
     * A null strategy means plain Gson; an IOException is noted in the main log instead of
     * propagating.
     */
    public final <T> void logToFile(T messageContent, String messageName, ExclusionStrategy strategy) {
        try {
            writeComplexObject(messageContent, strategy, getDataLogfile(messageName));
        } catch (IOException e) {
            log("failed logging to file " + messageName + ". Exception message: " + e.getMessage());
        }
    }

    private <T> void writeComplexObject(T messageContent, ExclusionStrategy strategy, Path targetLog) throws IOException {
        Gson gson = getGson(strategy);
        // newBufferedWriter with no options truncates, so each call replaces the data file's
        // previous content.
        try (JsonWriter jsonWriter = new JsonWriter(Files.newBufferedWriter(targetLog, StandardCharsets.UTF_8))) {
            jsonWriter.setIndent("  ");
            // Serializing by the runtime class keeps subclass fields; messageContent must not be
            // null.
            gson.toJson(messageContent, messageContent.getClass(), jsonWriter);
        }
    }

    public final void debug(MessageCode messageCode, String filePath, String msg) {
        // The parts are joined with no separator, so the path and message run straight on after
        // the code text.
        debug(messageCode.toString() + filePath + msg);
    }

    public final void error(MessageCode messageCode, String path, String msg) {
        CodedMessage message = new CodedMessage(msg, messageCode, path);
        // A repeated coded message is neither logged nor stored again, and it leaves hasErrors
        // unchanged.
        if (!messages.contains(message)) {
            log(message.toString());
            messages.add(message);
            hasErrors = true;
        }
    }

    public final void error(MessageCode messageCode, Object pathProducer, Object msgProducer) {
        // Both producers are turned into strings right away, even if nothing is written.
        error(messageCode, pathProducer.toString(), msgProducer.toString());
    }

    public final boolean hasErrors() {
        return hasErrors;
    }

    public final void debug(String msg) {
        writeLogs("debug -> ", msg);
    }

    public final void error(String msg) {
        writeLogs("error -> ", msg);
    }

    public final void error(String msg, Exception ex) {
        error(msg + getExceptionLogString(ex));
    }

    private String getExceptionLogString(Exception ex) {
        return "\n\tException message: " + ex.getLocalizedMessage() + "\n\tStacktrace: " + ExceptionUtils.getStackTrace(ex);
    }

    public final void warn(String msg) {
        writeLogs("warn -> ", msg);
    }

    public final void warn(String msg, Exception ex) {
        warn(msg + getExceptionLogString(ex));
    }

    public final void safeLogInfo(String msg, Object object) {
        try {
            // Serialization runs on another thread under a one-minute limit; on timeout the task
            // is cancelled and only a short note is logged.
            runWithTimeout(() -> serializeAndWrite(msg, object));
        } catch (OutOfMemoryError | InterruptedException | ExecutionException | TimeoutException ex) {
            log(msg + " : Caught " + ex.getClass().getSimpleName() + " in json serialization: " + ex.getMessage());
        }
    }

    public final void safeLogInfo(Object content, String contentType, ExclusionStrategy strategy) {
        try {
            // Serializes on the calling thread with no time limit and catches any Throwable.
            log(String.format("%s %s", contentType, gsonify(content, strategy)));
        } catch (Throwable ex) {
            log(contentType + " : Caught throwable in json serialization: " + ex.getMessage());
        }
    }

    private String gsonify(Object content, ExclusionStrategy strategy) {
        // As in getGson, a null strategy means no exclusion.
        Gson gson = getGson(strategy);
        return gson.toJson(content);
    }

    private Gson getGson(ExclusionStrategy strategy) {
        return strategy == null ? new Gson() : new GsonBuilder().addSerializationExclusionStrategy(strategy).create();
    }

    private Path getDataLogfile(String messageName) throws IOException {
        // For a log at /tmp/t/log_x.txt and the name graph.json, this gives
        // /tmp/t/data/graph.json, creating the folder and an empty file if needed.
        Path dataLog = Paths.get(getFilename().toAbsolutePath().getParent().toString(), DATA, messageName);
        createFileIfNotExists(dataLog.toFile());
        return dataLog;
    }

    private void writeToFile(String content, String filename) {
        File file;
        try {
            file = new File(filename);
            createFileIfNotExists(file);
            // file created or exist
            synchronized (this) {
                try (FileOutputStream fos = new FileOutputStream(file, true);
                     OutputStreamWriter writer = new OutputStreamWriter(fos)) { // append
                    try (BufferedWriter bw = new BufferedWriter(writer)) {
                        bw.write(content);
                        bw.newLine();
                    }
                }
            }
        } catch (IOException ignored) {
            // Write failures are ignored
        }
    }

    private void createFileIfNotExists(File file) throws IOException {
        if (!file.exists()) {
            // The results of mkdirs and createNewFile are not checked; an existing file is left as
            // it is.
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
        }
    }

    private void writeLogs(String prefix, String message) {
        log(prefix + message);
    }

    private void runWithTimeout(Runnable runnableCode) throws InterruptedException, ExecutionException, TimeoutException {
        // A fresh pool is made for each call and shut down with shutdownNow in finally, so no
        // worker outlives the call; exceptions thrown by the task arrive wrapped in
        // ExecutionException.
        ExecutorService executor = Executors.newCachedThreadPool();
        Future<?> future = executor.submit(runnableCode);
        try {
            future.get(1, TimeUnit.MINUTES); // Timeout
        } catch (TimeoutException e) {
            // Cancel the task
            future.cancel(true);
            throw e;
        } finally {
            executor.shutdownNow(); // Stop threads
        }
    }

    private void serializeAndWrite(String msg, Object object) {
        Gson gson = new Gson();
        // The JSON is appended straight after msg, with no separator and no exclusion strategy.
        log(msg + gson.toJson(object));
    }

    private String getCurrentTimePrefix() {
        synchronized (messagesDateFormat) {
            return messagesDateFormat.format(new Date());
        }
    }
}
