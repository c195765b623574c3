package org.lorlerix.utils.os.linux;

/**
 * The package-manager family of a Linux distribution.
 */
public enum OSType {
    ALPINE,
    ARCHLINUX,
    DEBIAN,
    RPM
}
