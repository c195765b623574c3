package org.lorlerix.config.scan.config;

import java.util.Map;

/**
 * Settings for pulling images from remote docker registries (none are read yet).
 */
public class RemoteDockerConfiguration {

    public RemoteDockerConfiguration(Map<String, Object> config) {
    }
}
