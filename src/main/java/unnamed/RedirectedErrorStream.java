package unnamed;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import lorlerix.analysis.utils.ViaLogger;

/**
 * Stands in for System.err during an analysis: what the analysis tools print there goes to the
 * analysis log instead of the console. Closing it leaves the real error stream open.
 */
public final class RedirectedErrorStream extends PrintStream {

    public RedirectedErrorStream() {
        super(new LogOutputStream(), true, StandardCharsets.UTF_8);
    }

    private static final class LogOutputStream extends OutputStream {
        private final StringBuilder line = new StringBuilder();

        @Override
        public synchronized void write(int b) {
            if (b == '\n') {
                flushLine();
            } else if (b != '\r') {
                line.append((char) b);
            }
        }

        @Override
        public synchronized void flush() {
            flushLine();
        }

        @Override
        public void close() {
            flush();
        }

        private void flushLine() {
            if (line.length() > 0) {
                ViaLogger.getInstance().log("stderr: " + line);
                line.setLength(0);
            }
        }
    }
}
