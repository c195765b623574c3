package org.lorlerix.utils.os.linux.distribution.file.parser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.os.linux.OSDistribution;

/**
 * One-line release files of the rpm distributions, e.g. "CentOS Linux release 7.9.2009 (Core)":
 * the name decides the distribution, the number after "release" is the version and the text in
 * parentheses the branch.
 */
public class SingleLineReleaseFilesParser extends ReleaseFiles {

    private static final Pattern RELEASE = Pattern.compile("release\\s+(\\d+(\\.\\d+)*)(.*\\((.+)\\))?");
    /** Name prefix of the line -> distribution id. */
    private static final Map<String, String> NAMES = new LinkedHashMap<>();

    static {
        NAMES.put("CentOS", "centos");
        NAMES.put("Fedora", "fedora");
        NAMES.put("Oracle", "ol");
        NAMES.put("Amazon", "amzn");
        NAMES.put("Red Hat", "rhel");
    }

    public SingleLineReleaseFilesParser() {
        super("etc/centos-release", "etc/fedora-release",
                "etc/oracle-release", "etc/redhat-release", "etc/system-release");
    }

    @Override
    protected OSDistribution parse(String file) {
        List<String> lines = FilesUtils.readFileAsList(file);
        String line = lines.isEmpty() ? "" : lines.get(0).trim();
        for (Map.Entry<String, String> name : NAMES.entrySet()) {
            if (line.startsWith(name.getKey())) {
                Matcher matcher = RELEASE.matcher(line);
                boolean found = matcher.find();
                return distribution(name.getValue(), found ? matcher.group(1) : null, found ? matcher.group(4) : null);
            }
        }
        return null;
    }
}
