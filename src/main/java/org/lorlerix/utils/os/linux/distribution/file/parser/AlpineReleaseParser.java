package org.lorlerix.utils.os.linux.distribution.file.parser;

import java.util.List;

import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.os.linux.OSDistribution;

/**
 * alpine-release: one line with the version, e.g. "3.18.4"; the branch is "v3.18".
 */
public class AlpineReleaseParser extends ReleaseFiles {

    public AlpineReleaseParser() {
        super("etc/alpine-release");
    }

    @Override
    protected OSDistribution parse(String file) {
        List<String> lines = FilesUtils.readFileAsList(file);
        String version = lines.isEmpty() ? null : lines.get(0).trim();
        String branch = null;
        if (version != null) {
            String[] parts = version.split("\\.");
            branch = parts.length >= 2 ? "v" + parts[0] + "." + parts[1] : null;
        }
        return distribution("alpine", version, branch);
    }
}
