package org.lorlerix.utils.os.linux.distribution.file.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.os.linux.OSDistribution;

/**
 * photon-release: first line like "VMware Photon OS 4.0".
 */
public class PhotonReleaseParser extends ReleaseFiles {

    private static final Pattern VERSION = Pattern.compile("(\\d+(\\.\\d+)*)");

    public PhotonReleaseParser() {
        super("etc/photon-release");
    }

    @Override
    protected OSDistribution parse(String file) {
        String version = null;
        for (String line : FilesUtils.readFileAsList(file)) {
            Matcher matcher = VERSION.matcher(line);
            if (line.contains("Photon") && matcher.find()) {
                version = matcher.group(1);
                break;
            }
        }
        return distribution("photon", version, null);
    }
}
