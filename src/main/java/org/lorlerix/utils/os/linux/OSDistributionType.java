/*
 * Lists the known Linux distributions. Each one is tied to a package-family OSType, to an id that
 * getOSDistributionTypeById matches without regard to case, and to the shell command that lists
 * installed packages. The command is kept both as one string and as arguments split ahead of time,
 * so callers can run it either way.
 */
package org.lorlerix.utils.os.linux;

import java.util.Arrays;
import java.util.List;

public enum OSDistributionType {

    ALPINE(OSType.ALPINE, "alpine", "apk -vv info"),
    ARCHLINUX(OSType.ARCHLINUX, "arch", "pacman -Q"),
    DEBIAN(OSType.DEBIAN, "debian", "dpkg -l"),
    UBUNTU(OSType.DEBIAN, "ubuntu", "dpkg -l"),
    PHOTON(OSType.RPM, "photon", "rpm -qa"),
    MAGEIA(OSType.RPM, "mageia", "rpm -qa"),
    SLES(OSType.RPM, "sles", "rpm -qa"),
    SLED(OSType.RPM, "sled", "rpm -qa"),
    CAASP(OSType.RPM, "caasp", "rpm -qa"),
    OPENSUSE(OSType.RPM, "opensuse", "rpm -qa"),
    OPENSUSE_LEAP(OSType.RPM, "opensuse-leap", "rpm -qa"),
    OPENSUSE_TUMBLEWEED(OSType.RPM, "opensuse-tumbleweed", "rpm -qa"),
    OPENSUSE_TUMBLEWEED_KUBIC(OSType.RPM, "opensuse-tumbleweed-kubic", "rpm -qa"),
    REDHAT(OSType.RPM, "rhel", "rpm -qa"),
    CENTOS(OSType.RPM, "centos", "rpm -qa"),
    FEDORA(OSType.RPM, "fedora", "rpm -qa"),
    ORACLE(OSType.RPM, "ol", "rpm -qa"),
    AMAZON(OSType.RPM, "amzn", "rpm -qa");

    //--- Members
    private final OSType osType;
    private final String id;
    private final String command;
    private final List<String> args;

    //--- Constructor
    OSDistributionType(OSType osType, String id, String cmd) {
        this.osType = osType;
        this.id = id;
        command = cmd;
        // Splits on single spaces, so "apk -vv info" becomes ["apk", "-vv", "info"]; Arrays.asList
        // returns a fixed-size list over that array.
        args = Arrays.asList(cmd.split(" "));
    }

    //-- Static Methods
    public static OSDistributionType getOSDistributionTypeById(String osDistributionIdText) {
        osDistributionIdText = osDistributionIdText.toLowerCase();
        for (OSDistributionType osDistribution : OSDistributionType.values()) {
            if (osDistribution.id.toLowerCase().equals(osDistributionIdText)) {
                return osDistribution;
            }
        }
        return null;
    }

    //--- Public Methods
    public String getId() {
        return id;
    }

    public String getIdUpperCase() {
        return id.toUpperCase();
    }

    public OSType getOSType(){
        return osType;
    }
    public String getCommandAsString() {
        return command;
    }

    public List<String> getCommandAsArgs() {
        return args;
    }
}
