/*
 * Gson exclusion strategy that omits fields declared on AnalysisMetadata itself whose names end in
 * Start or Counter. The class is compared exactly, so subclasses' fields are kept.
 */
package unnamed;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import lorlerix.analysis.utils.AnalysisMetadata;

public final class AnalysisMetadataExclusionStrategy implements ExclusionStrategy {

    public final boolean shouldSkipField(FieldAttributes f) {
        Class<?> declaringClass = f.getDeclaringClass();
        Class<AnalysisMetadata> am = AnalysisMetadata.class;
        return declaringClass == am && (f.getName().endsWith("Start") || f.getName().endsWith("Counter"));
    }

    public final boolean shouldSkipClass(Class<?> type) {
        return false;
    }
}
