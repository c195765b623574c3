package org.lorlerix.utils.os.linux.distribution.file.parser;

import java.util.List;

import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.os.linux.OSDistribution;

/**
 * debian_version: the version ("12.4") or, on testing, the codename ("trixie/sid"), kept as the branch.
 */
public class DebianVersionParser extends ReleaseFiles {

    public DebianVersionParser() {
        super("etc/debian_version");
    }

    @Override
    protected OSDistribution parse(String file) {
        List<String> lines = FilesUtils.readFileAsList(file);
        String text = lines.isEmpty() ? "" : lines.get(0).trim();
        if (text.matches("\\d+(\\.\\d+)*")) {
            return distribution("debian", text, null);
        }
        return distribution("debian", null, text.isEmpty() ? null : text);
    }
}
