package org.lorlerix.utils.logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

/**
 * Keeps in memory, per level, the messages logged at or above the root level (appender
 * "collectToMap" of logger "org.lorlerix" in logback.xml).
 */
public class LogMapAppender extends AppenderBase<ILoggingEvent> {

    private final Map<Level, List<String>> messages = new LinkedHashMap<>();
    private Level rootLevel = Level.INFO;

    @Override
    protected synchronized void append(ILoggingEvent event) {
        if (event.getLevel().isGreaterOrEqual(rootLevel)) {
            messages.computeIfAbsent(event.getLevel(), l -> new ArrayList<>()).add(event.getFormattedMessage());
        }
    }

    public void setRootLevel(Level rootLevel) {
        this.rootLevel = rootLevel;
    }

}
