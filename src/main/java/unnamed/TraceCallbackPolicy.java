/*
 * Runtime trace policy that writes one tab-separated line per callback. The line holds a category
 * from the caller's frame name, the descriptor of eventType, and the class name.
 */
package unnamed;

import mypackage.Runtime;

public final class TraceCallbackPolicy implements Runtime.Policy {
    private TraceCallbackPolicy() {
    }

    @Override
    public final void callback(StackTraceElement[] stack, String eventType, String className, Object debugInfo) {
        // stack needs at least two frames: "<clinit>" in frame 1 gives "clinit", "finalize" gives
        // "root", anything else gives "callbacks".
        String msg = ("<clinit>".equals(stack[1].getMethodName()) ? "clinit" : ("finalize".equals(stack[1].getMethodName())) ? "root" : "callbacks") + "\t" + Runtime.classNameToDescriptor(eventType) + "\t" + className + "\n";
        // Locking the shared runtime keeps concurrent lines from interleaving; nothing is written
        // while output is null.
        synchronized (Runtime.runtime) {
            if (Runtime.runtime.output != null) {
                Runtime.runtime.output.printf("%s", msg);
                Runtime.runtime.output.flush();
            }
        }
    }

    public TraceCallbackPolicy(byte ignored) {
        this();
    }
}
