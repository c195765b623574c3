package org.lorlerix.agent.dependency.resolver.go.modules.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The "Module" object of one package in the output of 'go list -deps -json'; a replaced module
 * carries its replacement in "Replace".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GoModule {

    @JsonProperty("Path")
    private String path;

    @JsonProperty("Version")
    private String version;

    @JsonProperty("Main")
    private boolean main;

    @JsonProperty("Indirect")
    private boolean indirect;

    @JsonProperty("Replace")
    private GoModule replace;

    public String getPath() {
        return path;
    }

    public String getVersion() {
        return version;
    }

    public boolean isMain() {
        return main;
    }

    public boolean isIndirect() {
        return indirect;
    }

    public GoModule getReplace() {
        return replace;
    }
}
