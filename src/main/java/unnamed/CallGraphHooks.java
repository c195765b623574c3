package unnamed;

import java.util.Iterator;

/**
 * What the call-graph builder asks about a node's code: whether it is handled here, its
 * allocation and call sites, and its summaries.
 */
public interface CallGraphHooks {

    boolean isExcluded(AnalysisContext context);

    boolean shouldSkip(AnalysisContext context, Binding type);

    Iterator<CallSite> iterateEntries(AnalysisContext context);

    Iterator<CallSiteReference> iterateCallSites(AnalysisContext context);

    TypeSummary lookupTypes(AnalysisContext context);

    MethodSummary lookupFields(AnalysisContext context);

    ValueDefinitions findSummary(AnalysisContext context);
}
