package lorlerix.analysis.call.graph.ast.reachability;

import java.util.Objects;

/**
 * One function found in a script: its name, its first and last line, its body and the script's
 * path relative to the project.
 */
public final class Element {
    private final String name;
    private final int startLine;
    private final int endLine;
    private final String body;
    private final String source;
    private final String path;

    public Element(String name, int startLine, int endLine, String body, String source, String path) {
        this.name = name;
        this.startLine = startLine;
        this.endLine = endLine;
        this.body = body;
        this.source = source;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Element that = (Element) o;
        return startLine == that.startLine && endLine == that.endLine && Objects.equals(name, that.name)
                && Objects.equals(body, that.body) && Objects.equals(source, that.source) && Objects.equals(path, that.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, startLine, endLine, body, source, path);
    }

    @Override
    public String toString() {
        return name + "[" + startLine + "-" + endLine + "]";
    }
}
