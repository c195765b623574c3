package org.lorlerix.agent.dependency.resolver.conda.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A conda environment.yml. Its "dependencies" list mixes conda match specs (plain strings) with a
 * "pip:" entry holding pip requirement lines.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EnvironmentYaml {

    private static final String PIP = "pip";

    /**
     * The path of the file read; set by the reader, not part of the YAML.
     */
    private String path;

    @JsonProperty("dependencies")
    private DependenciesSection dependenciesSection = new DependenciesSection(null);

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public DependenciesSection getDependenciesSection() {
        return dependenciesSection;
    }

    public static class DependenciesSection {

        private final List<String> condaDependencies = new ArrayList<>();
        private final List<String> pipSection = new ArrayList<>();

        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        public DependenciesSection(List<Object> entries) {
            if (entries == null) {
                return;
            }
            for (Object entry : entries) {
                if (entry instanceof Map) {
                    Object pip = ((Map<?, ?>) entry).get(PIP);
                    if (pip instanceof Collection) {
                        ((Collection<?>) pip).forEach(line -> pipSection.add(String.valueOf(line)));
                    }
                } else if (entry != null) {
                    condaDependencies.add(String.valueOf(entry));
                }
            }
        }

        public List<String> getCondaDependencies() {
            return condaDependencies;
        }

        public List<String> getPipSection() {
            return pipSection;
        }
    }
}
