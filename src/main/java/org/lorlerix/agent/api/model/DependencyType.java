package org.lorlerix.agent.api.model;

/**
 * The package manager a dependency was found by.
 */
public enum DependencyType {
    ALPINE,
    BAZEL,
    CONDA,
    DEBIAN,
    GO,
    MAVEN,
    NPM,
    NUGET,
    PYTHON
}
