package org.lorlerix.config.scan.config;

import java.util.Map;

/**
 * The agent's web end point settings (none are read yet).
 */
public class EndPointConfiguration {

    public EndPointConfiguration(Map<String, Object> config) {
    }
}
