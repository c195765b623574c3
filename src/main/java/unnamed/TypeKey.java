package unnamed;

import java.util.Objects;

/**
 * The key of one parse in the parser's cache: the file parsed. The constants are the keys of what
 * a calling context holds: its type, and the class of each parameter.
 */
public class TypeKey {
    public static final TypeKey TYPE = new TypeKey("type");
    public static final TypeKey[] CLASS_KEYS = {new TypeKey("class of parameter 0")};
    public String filepath;

    public TypeKey(String filepath) {
        this.filepath = filepath;
    }

    public TypeKey copy() {
        return new TypeKey(filepath);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.equals(filepath, ((TypeKey) o).filepath);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(filepath);
    }

    @Override
    public String toString() {
        return filepath;
    }
}
