package unnamed;

import com.ibm.wala.ipa.callgraph.Entrypoint;

/**
 * A method the call graph starts from.
 */
public interface EntryMethod {

    Entrypoint getEntrypoint();
}
