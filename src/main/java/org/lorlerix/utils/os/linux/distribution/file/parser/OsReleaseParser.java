package org.lorlerix.utils.os.linux.distribution.file.parser;

import java.util.Map;

import org.lorlerix.utils.os.linux.OSDistribution;

/**
 * os-release (ID, VERSION_ID, VERSION_CODENAME).
 */
public class OsReleaseParser extends ReleaseFiles {

    public OsReleaseParser() {
        super("etc/os-release", "usr/lib/os-release");
    }

    @Override
    protected OSDistribution parse(String file) {
        Map<String, String> values = readKeyValues(file);
        return distribution(values.get("ID"), values.get("VERSION_ID"), values.get("VERSION_CODENAME"));
    }
}
