package org.lorlerix.utils.logger;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * Logback conversion word "contextId": prints LoggerFactory.contextId.
 */
public class ContextIdConverter extends ClassicConverter {

    @Override
    public String convert(ILoggingEvent event) {
        return LoggerFactory.contextId == null ? "" : LoggerFactory.contextId;
    }
}
