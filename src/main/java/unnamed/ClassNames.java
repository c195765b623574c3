package unnamed;

import com.ibm.wala.core.util.strings.StringStuff;

public final class ClassNames {

    private ClassNames() {
    }

    /**
     * "a.b.C" gives "La/b/C".
     */
    public static String toInternalName(String className) {
        return StringStuff.deployment2CanonicalTypeString(className);
    }
}
