package unnamed;

import java.util.Collection;
import java.util.stream.Collectors;

import com.ibm.wala.classLoader.IClass;

/**
 * A class of the hierarchy.
 */
public class Binding {
    final IClass type;

    Binding(IClass type) {
        this.type = type;
    }

    public Collection<MethodInfo> getDeclaredMethods() {
        return type.getDeclaredMethods().stream().map(MethodInfo::new).collect(Collectors.toList());
    }

    /**
     * The dotted name, "a.b.C$D".
     */
    public String getName() {
        String name = type.getName().toString();
        return (name.startsWith("L") ? name.substring(1) : name).replace('/', '.');
    }

    public String getQualifiedName() {
        return getName();
    }

    @Override
    public String toString() {
        return getName();
    }
}
