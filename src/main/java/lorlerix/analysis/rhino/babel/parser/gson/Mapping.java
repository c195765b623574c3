package lorlerix.analysis.rhino.babel.parser.gson;

/**
 * One entry of the line map that javaScriptParser.js writes next to a transpiled file: a line of
 * the transpiled code and the line of the original code it came from.
 */
public class Mapping {
    private Integer generatedLine;
    private Integer originalLine;

    public Integer getGeneratedLine() {
        return generatedLine;
    }

    public Integer getOriginalLine() {
        return originalLine;
    }
}
