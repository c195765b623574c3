package unnamed;

import com.ibm.wala.core.util.strings.StringStuff;
import com.ibm.wala.types.TypeName;

public final class ClassNameParser {

    private ClassNameParser() {
    }

    /**
     * "a.b.C" gives the type name "La/b/C".
     */
    public static TypeName parse(String className) {
        return TypeName.string2TypeName(StringStuff.deployment2CanonicalTypeString(className));
    }
}
