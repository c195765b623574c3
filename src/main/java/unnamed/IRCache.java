package unnamed;

import com.ibm.wala.ipa.callgraph.AnalysisCacheImpl;

/**
 * The cache of method bodies (IR) a call-graph construction reads.
 */
public class IRCache {
    final AnalysisCacheImpl cache = new AnalysisCacheImpl();
}
