package unnamed;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept per method, context and options.
 */
public class CallCache {
    private final Map<List<Object>, Object> values = new ConcurrentHashMap<>();

    public Object get(MethodNode method, CallingContext context, AnalysisOptions options) {
        return values.get(Arrays.asList(method, context, options));
    }

    public void put(MethodNode method, CallingContext context, AnalysisOptions options, Object value) {
        values.put(Arrays.asList(method, context, options), value);
    }
}
