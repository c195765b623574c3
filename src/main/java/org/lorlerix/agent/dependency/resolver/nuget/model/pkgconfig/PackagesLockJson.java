package org.lorlerix.agent.dependency.resolver.nuget.model.pkgconfig;

import java.util.Map;

/**
 * A packages.lock.json file (read with Gson): target framework, e.g. ".NETFramework,Version=v4.7.2",
 * to package id to locked package.
 */
public class PackagesLockJson {

    /* --- Members --- */

    private Map<String, Map<String, PackagesLockJsonDependency>> dependencies;

    /* --- Getters --- */

    public Map<String, Map<String, PackagesLockJsonDependency>> getDependencies() {
        return dependencies;
    }
}
