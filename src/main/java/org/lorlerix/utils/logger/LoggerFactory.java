package org.lorlerix.utils.logger;

import org.slf4j.Logger;

/**
 * The agent's loggers. contextId names the run (setting "logContext"); the console pattern of
 * logback.xml prints it through ContextIdConverter.
 */
public final class LoggerFactory {

    public static String contextId = "";

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return org.slf4j.LoggerFactory.getLogger(clazz);
    }

    public static Logger getLogger(String name) {
        return org.slf4j.LoggerFactory.getLogger(name);
    }
}
