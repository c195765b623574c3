package unnamed;

import java.util.Objects;

/**
 * The key of the parse of one type of a file (an assembly).
 */
public class AssemblyTypeKey extends TypeKey {
    public String typeName;

    public AssemblyTypeKey(String filepath, String typeName) {
        super(filepath);
        this.typeName = typeName;
    }

    @Override
    public AssemblyTypeKey copy() {
        return new AssemblyTypeKey(filepath, typeName);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(typeName, ((AssemblyTypeKey) o).typeName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(filepath, typeName);
    }
}
