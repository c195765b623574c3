package unnamed;

/**
 * The parser found a syntax error in the file; the cause holds the parser's report.
 */
public class SyntaxErrorException extends RuntimeException {
    public SyntaxErrorException(String filepath, Throwable cause) {
        super(filepath, cause);
    }
}
