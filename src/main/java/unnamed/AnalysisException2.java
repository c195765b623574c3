package unnamed;

/**
 * A checked exception that carries only a message.
 */
public final class AnalysisException2 extends Exception {
    public AnalysisException2(String message) {
        super(message);
    }
}
