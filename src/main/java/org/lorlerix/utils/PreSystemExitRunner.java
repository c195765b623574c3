package org.lorlerix.utils;

/**
 * Work that must run just before the process ends (after cleanup, before termination).
 */
public interface PreSystemExitRunner {

    void runPreExit();
}
