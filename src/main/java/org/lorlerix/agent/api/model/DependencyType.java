package org.lorlerix.agent.api.model;

/**
 * The package manager a dependency was found by.
 */
public enum DependencyType {
    ALPINE,
    CONDA,
    DEBIAN,
    GO,
    NPM,
    NUGET,
    PYTHON
}
