package org.lorlerix.config.scan.config;

import java.util.Map;

/**
 * Settings for cloning scm repositories to scan (none are read yet).
 */
public class ScmConfiguration {

    public ScmConfiguration(Map<String, Object> config) {
    }
}
