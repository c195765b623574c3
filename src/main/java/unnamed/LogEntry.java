/*
 * Pairs a name with the shared logger instance held as a static constant.
 */
package unnamed;

import lorlerix.analysis.utils.ViaLogger;

public final class LogEntry {

    public final static ViaLogger LOGGER = ViaLogger.getInstance();
    public final String name;

    public LogEntry(String name) {
        this.name = name;
    }
}
