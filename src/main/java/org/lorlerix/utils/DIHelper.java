package org.lorlerix.utils;

import java.util.Collection;

import org.lorlerix.agent.api.model.DependencyInfo;

/**
 * Prepares resolved dependencies for the effective-usage analysis.
 */
public class DIHelper {

    private DIHelper() {
    }

    /**
     * Gives every dependency of the trees that has no analysis inputs yet an empty one, which the
     * analysis reads; inputs a collector already filled are kept.
     */
    public static void initEUAData(Collection<DependencyInfo> dependencies) {
        for (DependencyInfo dependency : dependencies) {
            if (dependency.getAnalysisInputs() == null) {
                dependency.initAnalysisInputs();
            }
            initEUAData(dependency.getChildren());
        }
    }
}
