package org.lorlerix.agent.dependency.resolver.js.yarn.dto;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A parsed yarn.lock: each descriptor of a block header mapped to the block.
 */
public class YarnLockFile {

    private final Map<YarnDescriptor, YarnLockSection> dependencies = new LinkedHashMap<>();
    private String dependencyFile;

    public Map<YarnDescriptor, YarnLockSection> getDependencies() {
        return dependencies;
    }

    public void setDependencyFile(String dependencyFile) {
        this.dependencyFile = dependencyFile;
    }
}
