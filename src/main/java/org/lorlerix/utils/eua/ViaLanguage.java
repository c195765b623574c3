package org.lorlerix.utils.eua;

/**
 * The language a resolver hands to the effective-usage analysis.
 */
public enum ViaLanguage {
    NUGET
}
