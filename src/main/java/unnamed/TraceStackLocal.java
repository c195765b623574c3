/*
 * Per-thread raw Stack that each thread first sees holding the single entry "root".
 */
package unnamed;

import java.util.Stack;

public final class TraceStackLocal extends ThreadLocal {
    @Override
    protected final Object initialValue() {
        Stack stack = new Stack();
        stack.push("root");
        return stack;
    }
}
