package org.lorlerix.config.scan.config;

import java.util.Map;

/**
 * Settings for scanning serverless functions (none are read yet).
 */
public class ServerlessConfiguration {

    public ServerlessConfiguration(Map<String, Object> config) {
    }
}
