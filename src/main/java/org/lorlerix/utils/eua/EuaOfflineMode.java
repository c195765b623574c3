package org.lorlerix.utils.eua;

/**
 * Offline modes of the effective-usage analysis (setting "euaOffline"): VUL reads the
 * vulnerabilities from a local file, UPL uploads a saved analysis; both run without a config file.
 */
public enum EuaOfflineMode {
    VUL,
    UPL
}
