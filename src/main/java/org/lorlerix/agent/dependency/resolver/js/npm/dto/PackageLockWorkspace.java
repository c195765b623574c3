package org.lorlerix.agent.dependency.resolver.js.npm.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents one entry of the "packages" section of package-lock.json (version 2 and later),
 * keyed there by its folder, such as "node_modules/a" or a workspace folder.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageLockWorkspace {

    @JsonProperty("name")
    private String name;

    @JsonProperty("version")
    private String version;

    /**
     * The tarball URL of a package, or the target folder of a link.
     */
    @JsonProperty("resolved")
    private String resolved;

    @JsonProperty("link")
    private boolean link;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getResolved() {
        return resolved;
    }

    public boolean isLink() {
        return link;
    }
}
