package unnamed;

/**
 * A call site, as CallGraphHooks list them.
 */
public interface CallSiteReference {
}
