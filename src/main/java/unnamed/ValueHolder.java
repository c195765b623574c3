package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * For one file of the C graph: each calling file and the symbol it uses from this file.
 */
public final class ValueHolder {
    public final Map<String, String> entries = new HashMap<>();
}
