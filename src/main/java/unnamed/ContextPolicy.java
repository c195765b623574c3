package unnamed;

import com.ibm.wala.ipa.callgraph.AnalysisOptions.ReflectionOptions;

/**
 * How far the call graph follows reflection.
 */
public enum ContextPolicy {
    NONE(ReflectionOptions.NONE);

    final ReflectionOptions reflection;

    ContextPolicy(ReflectionOptions reflection) {
        this.reflection = reflection;
    }
}
