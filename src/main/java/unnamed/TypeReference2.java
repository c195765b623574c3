package unnamed;

import java.util.Objects;

/**
 * The key of the parse of one type of a file (an assembly).
 */
public class TypeReference2 extends TypeKey {
    public String typeName;

    public TypeReference2(String filepath, String typeName) {
        super(filepath);
        this.typeName = typeName;
    }

    @Override
    public TypeReference2 copy() {
        return new TypeReference2(filepath, typeName);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(typeName, ((TypeReference2) o).typeName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(filepath, typeName);
    }
}
