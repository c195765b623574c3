/*
 * Gson exclusion strategy that drops the field named dependencies from any class whose fully
 * qualified name contains AgentProjectInfo, and never skips a whole class.
 */
package unnamed;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public final class AgentProjectInfoExclusionStrategy implements ExclusionStrategy {

    public final boolean shouldSkipField(FieldAttributes f) {
        return f.getDeclaringClass().getName().contains("AgentProjectInfo") && f.getName().equals("dependencies");
    }

    public final boolean shouldSkipClass(Class<?> type) {
        return false;
    }
}
