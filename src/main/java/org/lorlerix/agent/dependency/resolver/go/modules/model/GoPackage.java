package org.lorlerix.agent.dependency.resolver.go.modules.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One package object of the 'go list -deps -json' output; standard-library packages have no
 * module, and each import list is absent (null) when the package has none.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GoPackage {

    @JsonProperty("ImportPath")
    private String importPath;

    @JsonProperty("Module")
    private GoModule module;

    @JsonProperty("Imports")
    private List<String> imports;

    @JsonProperty("TestImports")
    private List<String> testImports;

    @JsonProperty("XTestImports")
    private List<String> xTestImports;

    public String getImportPath() {
        return importPath;
    }

    public GoModule getModule() {
        return module;
    }

    public List<String> getImports() {
        return imports;
    }

    public List<String> getTestImports() {
        return testImports;
    }

    public List<String> getXTestImports() {
        return xTestImports;
    }
}
