package org.lorlerix.config.scan.config;

import java.util.Map;

/**
 * The package managers' resolution settings (the resolvers read them from the settings map).
 */
public class ResolverConfiguration {

    public ResolverConfiguration(Map<String, Object> config) {
    }
}
