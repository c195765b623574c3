package org.lorlerix.utils.command;

/**
 * Thrown when a Command is executed a second time.
 */
public class MultipleExecutionException extends Exception {

    public MultipleExecutionException(String message) {
        super(message);
    }
}
