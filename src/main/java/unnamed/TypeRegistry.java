package unnamed;

import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * Finds .NET types by the assembly that declares them.
 */
public class TypeRegistry {

    /**
     * The type of the given name of the assembly at the path, parsed; null when it has none or
     * the assembly can't be parsed.
     */
    public static ARType findType(String path, String name) {
        try {
            return AnalysisParser.getParser(Language.DotNet).parse(new TypeReference2(path, name), null, null);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
