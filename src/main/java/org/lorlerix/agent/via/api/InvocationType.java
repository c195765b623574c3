package org.lorlerix.agent.via.api;

/**
 * Where the code on a trace lives: the scanned application, a framework it runs in, or an
 * extension library.
 */
public enum InvocationType {
    APPLICATION,
    FRAMEWORK,
    EXTENSION
}
