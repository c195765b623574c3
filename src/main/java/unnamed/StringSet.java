/*
 * Wraps a mutable string set; the reference is final, but its contents are not.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public class StringSet
{
    public final Set<String> values = new HashSet<String>();

}
