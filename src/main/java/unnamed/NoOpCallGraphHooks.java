/*
 * Implements CallGraphHooks with no effect: nothing is excluded or skipped, and every iterator and
 * summary lookup returns null.
 */
package unnamed;

import java.util.Iterator;

final class NoOpCallGraphHooks implements CallGraphHooks {

    @Override
    public final boolean isExcluded(AnalysisContext context) {
        return false;
    }

    @Override
    public final boolean shouldSkip(AnalysisContext context, Binding b) {
        return false;
    }

    @Override
    public final Iterator<CallSite> iterateEntries(AnalysisContext context) {
        // Callers get null, not an empty iterator, so they must check before iterating.
        return null;
    }

    @Override
    public final Iterator<CallSiteReference> iterateCallSites(AnalysisContext context) {
        return null;
    }

    @Override
    public final TypeSummary lookupTypes(AnalysisContext context) {
        return null;
    }

    @Override
    public final MethodSummary lookupFields(AnalysisContext context) {
        return null;
    }

    @Override
    public final ValueDefinitions findSummary(AnalysisContext context) {
        return null;
    }


}
