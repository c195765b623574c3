package unnamed;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import org.lorlerix.agent.api.model.DependencyInfo;

public final class DependencyInfoExclusionStrategy implements ExclusionStrategy {

    public final boolean shouldSkipField(FieldAttributes f) {
        // Drops these fields only when declared on DependencyInfo itself, leaving subclass fields
        // in the JSON.
        if (f.getDeclaringClass() == DependencyInfo.class) {
            if (f.getName().equals("children")) {
                return true;
            }

            if (f.getName().equals("optional")) {
                return true;
            }

            if (f.getName().equals("exclusions")) {
                return true;
            }

            if (f.getName().equals("licenses")) {
                return true;
            }

            if (f.getName().equals("copyrights")) {
                return true;
            }

            if (f.getName().equals("deduped")) {
                return true;
            }
        }

        return false;
    }

    public final boolean shouldSkipClass(Class<?> type) {
        return false;
    }
}
