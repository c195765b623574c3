package org.lorlerix.analysis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A node of an analysed program. Recorded nodes get an id by which the analyses find them again.
 */
public abstract class AnalysisNode {
    private static final Map<Integer, AnalysisNode> NODES = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private transient int id = -1;

    public static AnalysisNode get(Integer id) {
        return NODES.get(id);
    }

    public final int getId() {
        return id;
    }

    /**
     * Gives the node an id, once, and makes it found by {@link #get}.
     */
    public final void register() {
        if (id < 0) {
            id = NEXT_ID.incrementAndGet();
        }
        NODES.put(id, this);
    }
}
