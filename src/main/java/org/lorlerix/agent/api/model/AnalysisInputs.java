package org.lorlerix.agent.api.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;

/**
 * What the effective-usage analysis needs besides the dependency itself: the paths of its modules,
 * and whether the dependency is empty (has no modules to analyse).
 */
@EqualsAndHashCode
public class AnalysisInputs implements Serializable {

    private Map<String, String> modulesToPaths = new HashMap<>();
    private boolean emptyDependency;

    public Map<String, String> getModulesToPaths() {
        if (modulesToPaths == null) {
            modulesToPaths = new HashMap<>();
        }
        return modulesToPaths;
    }

    public void setModulesToPaths(Map<String, String> modulesToPaths) {
        this.modulesToPaths = modulesToPaths;
    }

    public boolean isEmptyDependency() {
        return emptyDependency;
    }

    public void setEmptyDependency(boolean emptyDependency) {
        this.emptyDependency = emptyDependency;
    }

}
