package org.lorlerix.utils.shutdown.cleanup;

import java.util.ArrayList;
import java.util.List;

import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.logger.LoggerFactory;
import org.slf4j.Logger;

/**
 * Registry of the cleaners run once when the run ends: first the temp folders are deleted, then
 * each registered cleaner runs in the order it was added.
 */
public final class CleanupManager {

    private static final Logger logger = LoggerFactory.getLogger(CleanupManager.class);
    private static final List<ICleanupExecutor> cleaners = new ArrayList<>();

    private CleanupManager() {
    }

    public static synchronized void addCleaner(ICleanupExecutor cleaner) {
        if (!cleaners.contains(cleaner)) {
            cleaners.add(cleaner);
        }
    }

    public static synchronized void runCleanup() {
        TempFolders.getInstance().deleteTempFolders();
        for (ICleanupExecutor cleaner : cleaners) {
            try {
                cleaner.executeCleanup();
            } catch (Exception e) {
                logger.debug("cleanup failed: {}", e.getMessage());
            }
        }
    }
}
