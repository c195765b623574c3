/*
 * Thread whose run method only calls Runtime.endTrace.
 */
package unnamed;

import mypackage.Runtime;

public final class TraceShutdownThread extends Thread {
    @Override
    public final void run() {
        Runtime.endTrace();
    }
}
