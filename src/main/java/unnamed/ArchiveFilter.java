package unnamed;

import java.nio.file.Path;
import java.util.Map;

/**
 * Filters / processes contents of an archive.
 *
 */

public interface ArchiveFilter {


    /**
     * @param filterArtifacts library artifacts that should be filtered out
     * @return path to the results dir
     */
    public Path createOutputPath(Map<Path, String> filterArtifacts);

}
