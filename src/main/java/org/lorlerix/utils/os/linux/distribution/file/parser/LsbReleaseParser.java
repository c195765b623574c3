package org.lorlerix.utils.os.linux.distribution.file.parser;

import java.util.Map;

import org.lorlerix.utils.os.linux.OSDistribution;

/**
 * lsb-release (DISTRIB_ID, DISTRIB_RELEASE, DISTRIB_CODENAME).
 */
public class LsbReleaseParser extends ReleaseFiles {

    public LsbReleaseParser() {
        super("etc/lsb-release");
    }

    @Override
    protected OSDistribution parse(String file) {
        Map<String, String> values = readKeyValues(file);
        return distribution(values.get("DISTRIB_ID"), values.get("DISTRIB_RELEASE"), values.get("DISTRIB_CODENAME"));
    }
}
