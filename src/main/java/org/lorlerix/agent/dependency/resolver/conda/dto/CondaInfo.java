package org.lorlerix.agent.dependency.resolver.conda.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The part of 'conda info --json' that is read: the package cache folders. A new instance has an
 * empty list, which stands for a failed 'conda info'.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CondaInfo {

    @JsonProperty("pkgs_dirs")
    private List<String> packagesDirs = new ArrayList<>();

    public List<String> getPackagesDirs() {
        return packagesDirs;
    }
}
