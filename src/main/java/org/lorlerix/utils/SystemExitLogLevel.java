package org.lorlerix.utils;

/**
 * The level at which SystemExit logs its closing message.
 */
public enum SystemExitLogLevel {
    INFO,
    WARN,
    ERROR
}
