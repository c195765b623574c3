package unnamed;

import java.util.ArrayList;
import java.util.List;

import com.ibm.wala.ipa.callgraph.Entrypoint;

/**
 * The options of one call-graph construction: its entries, how reflection is handled and whether
 * static initializers are entries too.
 */
public class AnalysisOptions {
    public ContextPolicy contextPolicy = ContextPolicy.NONE;
    public boolean handleStaticInit;
    /**
     * Chooses the class of the objects a site makes.
     */
    public DefaultResolver resolver;
    /**
     * Constants are told apart by their values, not only by their types.
     */
    public boolean useValues;
    final List<Entrypoint> entrypoints = new ArrayList<>();

    public AnalysisOptions(Iterable<EntryMethod> entries) {
        entries.forEach(entry -> entrypoints.add(entry.getEntrypoint()));
    }

    com.ibm.wala.ipa.callgraph.AnalysisOptions toOptions(AnalysisScope scope) {
        com.ibm.wala.ipa.callgraph.AnalysisOptions options = new com.ibm.wala.ipa.callgraph.AnalysisOptions(scope.scope, entrypoints);
        options.setReflectionOptions(contextPolicy.reflection);
        options.setHandleStaticInit(handleStaticInit);
        return options;
    }
}
