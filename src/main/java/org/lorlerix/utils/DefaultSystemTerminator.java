package org.lorlerix.utils;

/**
 * Ends the JVM with the status code.
 */
public class DefaultSystemTerminator implements SystemTerminator {

    @Override
    public void terminate(int statusCode) {
        System.exit(statusCode);
    }
}
