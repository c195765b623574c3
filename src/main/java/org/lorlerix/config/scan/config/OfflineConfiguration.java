package org.lorlerix.config.scan.config;

import java.util.Map;

/**
 * Offline runs: instead of sending the inventory, the update request is written to a file.
 */
public class OfflineConfiguration {

    private final boolean offline;
    private final String requestFile;

    public OfflineConfiguration(Map<String, Object> config) {
        offline = (boolean) config.get("offline");
        requestFile = (String) config.get("offline.requestFile");
    }

    public boolean isOffline() {
        return offline;
    }

    public String getRequestFile() {
        return requestFile;
    }
}
