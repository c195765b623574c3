package org.lorlerix.agent.dependency.resolver.js.yarn.dto;

import java.util.LinkedList;
import java.util.List;

/**
 * One block of yarn.lock: the resolved package that one or more descriptors share.
 */
public class YarnLockSection {

    private String version;
    private String resolved;
    private String integrity;
    private final List<YarnDescriptor> dependencies = new LinkedList<>();

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getResolved() {
        return resolved;
    }

    public void setResolved(String resolved) {
        this.resolved = resolved;
    }

    public void setIntegrity(String integrity) {
        this.integrity = integrity;
    }

    public List<YarnDescriptor> getDependencies() {
        return dependencies;
    }
}
