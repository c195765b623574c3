package unnamed;

import java.util.Set;

/**
 * The symbols an object file defines (exportedSymbols) and the ones it uses from elsewhere
 * (importedSymbols).
 */
public final class SymbolSets {
    public final Set<String> exportedSymbols;
    public final Set<String> importedSymbols;

    public SymbolSets(Set<String> exportedSymbols, Set<String> importedSymbols) {
        this.exportedSymbols = exportedSymbols;
        this.importedSymbols = importedSymbols;
    }
}
