package org.lorlerix.agent.dependency.resolver.python.model;

import java.util.LinkedList;
import java.util.List;

/**
 * One package line of 'pipenv graph': its name, version and indentation, with the lines nested
 * under it as children.
 */
public class GraphObj {

    private final String artifactId;
    private final String version;
    private final int indentation;
    private final List<GraphObj> children = new LinkedList<>();

    public GraphObj(String artifactId, String version, int indentation) {
        this.artifactId = artifactId;
        this.version = version;
        this.indentation = indentation;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public String getVersion() {
        return version;
    }

    public int getIndentation() {
        return indentation;
    }

    public List<GraphObj> getChildren() {
        return children;
    }
}
