package org.lorlerix.agent.dependency.resolver.python.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedList;
import java.util.List;

/**
 * One package of 'pipenv graph --json' with its direct dependencies.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PipenvGraph {

    @JsonProperty("package")
    private PipenvGraphPackage packageInfo = new PipenvGraphPackage();

    @JsonProperty("dependencies")
    private List<PipenvGraphPackage> dependencies = new LinkedList<>();

    public PipenvGraphPackage getPackageInfo() {
        return packageInfo;
    }

    public List<PipenvGraphPackage> getDependencies() {
        return dependencies;
    }
}
