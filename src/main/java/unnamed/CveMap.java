/*
 * Holds sets of CVEs grouped by string key in a public mutable map; create() returns an empty
 * instance.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lorlerix.via.api.vulnerability.mapping.CVE;

public class CveMap {
    public Map<String, Set<CVE>> cvesByKey = new HashMap<>();
    public static CveMap create() {
        return new CveMap();
    }
}
