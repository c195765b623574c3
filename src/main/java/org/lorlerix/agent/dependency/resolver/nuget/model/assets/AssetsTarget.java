package org.lorlerix.agent.dependency.resolver.nuget.model.assets;

import java.util.Map;

/**
 * An entry of a framework in the "targets" section of project.assets.json, keyed "name/version":
 * its type, its dependencies (name to version range) and its asset files.
 */
public class AssetsTarget {

    /* --- Members --- */

    private String type;
    private Map<String, String> dependencies;
    private Map<String, Object> runtime;
    private Map<String, Object> compile;
    private Map<String, Object> resource;
    private Map<String, Object> runtimeTargets;

    /* --- Getters --- */

    public String getType() {
        return type;
    }

    public Map<String, String> getDependencies() {
        return dependencies;
    }

    public Map<String, Object> getRuntime() {
        return runtime;
    }

    public Map<String, Object> getCompile() {
        return compile;
    }

    public Map<String, Object> getResource() {
        return resource;
    }

    public Map<String, Object> getRuntimeTargets() {
        return runtimeTargets;
    }
}
