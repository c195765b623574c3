package org.lorlerix.agent.dependency.resolver.conda.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * One installed package of an environment, as conda writes it to conda-meta/&lt;dist&gt;.json.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageMetadata {

    @JsonProperty("name")
    private String name;

    @JsonProperty("version")
    private String version;

    @JsonProperty("depends")
    private List<String> depends = new ArrayList<>();

    @JsonProperty("package_tarball_full_path")
    private String packageTarballFullPath;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public List<String> getDepends() {
        return depends;
    }

    public String getPackageTarballFullPath() {
        return packageTarballFullPath;
    }
}
