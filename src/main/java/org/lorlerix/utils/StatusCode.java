package org.lorlerix.utils;

/**
 * The process exit codes of the agent.
 */
public enum StatusCode {
    SUCCESS(0),
    ERROR(1);

    private final int value;

    StatusCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
