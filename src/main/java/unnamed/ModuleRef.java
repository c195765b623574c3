package unnamed;

import java.util.Objects;

/**
 * An npm package by name and version, as its package.json gives them.
 */
public final class ModuleRef {
    private final String name;
    private final String version;

    public ModuleRef(String name, String version) {
        this.name = name;
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ModuleRef that = (ModuleRef) o;
        return Objects.equals(name, that.name) && Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version);
    }

    @Override
    public String toString() {
        return name + "@" + version;
    }
}
