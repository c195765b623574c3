package unnamed;

import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.ipa.cha.IClassHierarchy;

/**
 * The class hierarchy of an analysis scope, over WALA's class hierarchy.
 */
public class ClassHierarchy {
    final IClassHierarchy hierarchy;
    private final AnalysisScope scope;

    ClassHierarchy(IClassHierarchy hierarchy, AnalysisScope scope) {
        this.hierarchy = hierarchy;
        this.scope = scope;
    }

    public int getNumberOfClasses() {
        return hierarchy.getNumberOfClasses();
    }

    /**
     * @return the class, or null when the scope has none of that name
     */
    public Binding lookupClass(TypeReference typeReference) {
        IClass type = hierarchy.lookupClass(typeReference.reference);
        return type == null ? null : new Binding(type);
    }

    public AnalysisScope getScope() {
        return scope;
    }
}
