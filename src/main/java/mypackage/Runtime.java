package mypackage;

import java.io.PrintWriter;

/**
 * The runtime of an instrumented program: its trace policy reports each event as a line to
 * output, which the program sets; endTrace flushes and closes it.
 */
public final class Runtime {
    public static final Runtime runtime = new Runtime();

    public PrintWriter output;

    /**
     * Called for each traced event with the stack at that point.
     */
    public interface Policy {
        void callback(StackTraceElement[] stack, String eventType, String className, Object debugInfo);
    }

    private Runtime() {
    }

    /**
     * A class name as a JVM type descriptor: "a.b.C" gives "La/b/C;"; a descriptor stays as it is.
     */
    public static String classNameToDescriptor(String className) {
        if (className.startsWith("[") || (className.startsWith("L") && className.endsWith(";"))) {
            return className;
        }
        return "L" + className.replace('.', '/') + ";";
    }

    public static void endTrace() {
        synchronized (runtime) {
            if (runtime.output != null) {
                runtime.output.flush();
                runtime.output.close();
                runtime.output = null;
            }
        }
    }
}
