package org.lorlerix.utils.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.utils.shutdown.cleanup.CleanupManager;
import org.slf4j.Logger;

class LoggerConfigurationManagerTest {

    @TempDir
    Path logs;

    @Test
    void writesTheLogFileAndDropsEmptyOnesOnCleanup() throws Exception {
        LoggerConfigurationManager manager = LoggerConfigurationManager.getInstance();
        manager.setLoggerConfiguration("warn", "run-7", 3, 1, "debug", logs.toString(), null);
        Logger logger = LoggerFactory.getLogger(LoggerConfigurationManagerTest.class);
        logger.debug("a debug line for the file");

        File logDir = new File(LoggerConfigurationManager.getActiveLogDirectoryPath());
        assertEquals(logs.toFile(), logDir.getParentFile());
        File logFile = new File(logDir, "lorlerix.0.log");
        String text = new String(Files.readAllBytes(logFile.toPath()));
        assertTrue(text.contains("[DEBUG]") && text.contains("] - a debug line for the file"), text);
        assertEquals("run-7", LoggerFactory.contextId);

        File empty = new File(logDir, "empty.log");
        assertTrue(empty.createNewFile());
        CleanupManager.runCleanup();
        assertTrue(logFile.isFile());
        assertFalse(empty.exists());
    }

    @Test
    void keepsTheLogFileWhenItCannotBeCopied() throws Exception {
        LoggerConfigurationManager manager = LoggerConfigurationManager.getInstance();
        manager.setLoggerConfiguration("warn", null, 3, 1, "debug", logs.resolve("first").toString(), null);
        LoggerFactory.getLogger(LoggerConfigurationManagerTest.class).debug("a line to keep");
        File logFile = new File(LoggerConfigurationManager.getActiveLogDirectoryPath(), "lorlerix.0.log");

        File notAFolder = Files.createFile(logs.resolve("plain-file")).toFile();
        manager.setLoggerConfiguration("warn", null, 3, 1, "debug", notAFolder.getPath(), null);
        manager.setLoggerConfiguration("warn", null, 3, 1, "debug", logs.resolve("last").toString(), null);
        assertTrue(new String(Files.readAllBytes(logFile.toPath())).contains("a line to keep"));
    }
}
