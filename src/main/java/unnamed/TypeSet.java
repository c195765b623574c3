/*
 * Mutable holder whose public, initially empty HashSet field can be replaced.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARType;

public final class TypeSet {
    public Set<ARType> types = new HashSet<>();
}
