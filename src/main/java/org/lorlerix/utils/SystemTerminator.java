package org.lorlerix.utils;

/**
 * Ends the process with a status code; SystemExit calls it last.
 */
public interface SystemTerminator {

    void terminate(int statusCode);
}
