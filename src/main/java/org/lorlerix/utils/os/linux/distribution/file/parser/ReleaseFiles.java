package org.lorlerix.utils.os.linux.distribution.file.parser;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.os.linux.OSDistribution;
import org.lorlerix.utils.os.linux.OSDistributionType;

/**
 * A parser of release files: the first of its paths that was found is parsed.
 */
public abstract class ReleaseFiles implements IOSDistributionParser {

    private final Collection<String> paths;

    protected ReleaseFiles(String... paths) {
        this.paths = Arrays.asList(paths);
    }

    @Override
    public Collection<String> getOSFilesPaths() {
        return paths;
    }

    @Override
    public OSDistribution searchAndParseOSDistributionFile(String[] absolutePaths) {
        String file = find(absolutePaths, paths);
        return file == null ? null : parse(file);
    }

    /**
     * @return the distribution the file names, or null
     */
    protected abstract OSDistribution parse(String file);

    /**
     * @return the first of the absolute paths that ends with one of the relative paths, or null
     */
    static String find(String[] absolutePaths, Collection<String> relativePaths) {
        for (String relative : relativePaths) {
            for (String path : absolutePaths) {
                if (path.replace('\\', '/').endsWith("/" + relative)) {
                    return path;
                }
            }
        }
        return null;
    }

    /**
     * KEY=value lines (shell style, values optionally quoted).
     */
    static Map<String, String> readKeyValues(String path) {
        Map<String, String> values = new HashMap<>();
        for (String line : FilesUtils.readFileAsList(path)) {
            int eq = line.indexOf('=');
            if (eq > 0 && !line.trim().startsWith("#")) {
                String value = line.substring(eq + 1).trim();
                if (value.length() >= 2 && (value.startsWith("\"") || value.startsWith("'")) && value.charAt(value.length() - 1) == value.charAt(0)) {
                    value = value.substring(1, value.length() - 1);
                }
                values.put(line.substring(0, eq).trim(), value);
            }
        }
        return values;
    }

    /**
     * @return the distribution, or null when the id is missing or unknown
     */
    static OSDistribution distribution(String id, String versionId, String branch) {
        if (id == null) {
            return null;
        }
        OSDistributionType type = OSDistributionType.getOSDistributionTypeById(id.trim());
        if (type == null) {
            return null;
        }
        return new OSDistribution().setType(type).setVersionId(versionId).setBranch(branch);
    }
}
