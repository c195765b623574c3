package org.lorlerix.agent.dependency.resolver.nuget.model.pkgconfig;

import com.google.gson.annotations.SerializedName;

/**
 * One locked package of a packages.lock.json file. The lock file has no "version" key: the
 * version the restore chose is its "resolved" value.
 */
public class PackagesLockJsonDependency {

    /* --- Members --- */

    @SerializedName("resolved")
    private String version;

    /* --- Getters --- */

    public String getVersion() {
        return version;
    }
}
