package org.lorlerix.config.scan.config;

import java.util.Map;

/**
 * Where and how the inventory is sent (none are read yet: the service URL and the proxy are read
 * from the settings map).
 */
public class SenderConfiguration {

    public SenderConfiguration(Map<String, Object> config) {
    }
}
