package org.lorlerix.utils.shutdown.cleanup;

/**
 * Something that frees its resources when the run ends.
 */
public interface ICleanupExecutor {

    void executeCleanup();
}
