package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARFile;

/**
 * Keeps the paths of the files a parser has recorded.
 */
public class Tracker {
    private final Set<String> files = new LinkedHashSet<>();

    public void track(ARFile file) {
        files.add(file.getFilepath());
    }
}
