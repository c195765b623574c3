package org.lorlerix.agent.hash;

import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.utils.DependencyInfoUtils;

/**
 * Checksums that identify a package by its coordinates rather than by its bytes.
 */
public class HashCalculator {

    public String calculateSha1ByNameVersionAndType(String name, String version, DependencyType dependencyType) {
        return DependencyInfoUtils.calculateAdditionalSha1(name, version, dependencyType);
    }
}
