/*
 * Defines the fixed set of coded messages, each pairing a three-digit code with an optional
 * description and an internal flag. toString renders each one as a bracketed code and adds the
 * description only when it has text.
 */
package lorlerix.analysis.utils;

import org.apache.commons.lang3.StringUtils;

public enum MessageCode {
    EUA010("010", "A dependency filename was not found or is possibly corrupted"),
    EUA011("011", "An accessory filename was not found or is possibly corrupted", true),

    EUA020("020", "Check connectivity and verify that the wss url parameter in the File System Agent configuration is set correctly"),
    EUA025("025", "EUA is not enabled for the organization"),
    EUA030("030", ""),
    EUA040("040", ""),
    EUA070("070", ""),
    EUA110("110", ""),
    EUA111("111", ""),
    EUA115("115", ""),
    EUA120("120", ""),
    EUA130("130", ""),
    EUA140("140", ""),
    EUA145("145", "LorleRix Prioritize will not run if the jdk bin folder is not specified in the PATH environment variable. Verify that PATH includes jdk bin folder (e.g., /jdk/bin)"),
    EUA147("147", ""),
    EUA150("150", ""),
    EUA160("160", ""),
    EUA170("170", ""),
    EUA190("190", "LorleRix Prioritize will not run if the system cannot locate a valid analysis target"),
    EUA220("220", "Could not TranslatorToCAst"),
    EUA250("250", "Main file is either missing, invalid or empty in the proprietary code (JS)."),
    EUA255("255", "Main file is either missing, invalid or empty in one of the modules (JS)."),
    EUA260("260", ""),
    EUA270("270", ""),
    EUA275("275", ""),
    EUA280("280", "Issues with missing details were encountered while trying to analyze library"),
    EUA290("290", "The language of the vulnerable element is different than its library language."),
    EUA530("530", "", true),
    EUA540("540", "Failed to add JavaScript precise trace", true),
    EUA560("560", "", true);

    private final String errorCode;
    private final String description;

    /**
     * True only for EUA011, EUA530, EUA540 and EUA560, the constants built with the three-argument
     * constructor and true.
     */
    public final boolean isEuaInternal() {
        return isEuaInternal;
    }

    private final boolean isEuaInternal;

    /**
     * Used by every constant that omits the flag, so those report isEuaInternal as false.
     */
    MessageCode(String errorCode, String description) {
        this(errorCode, description, false);
    }

    MessageCode(String errorCode, String description, boolean isEuaInternal) {
        this.errorCode = errorCode;
        this.description = description;
        this.isEuaInternal = isEuaInternal;
    }

    public final String getDescription() {
        return description;
    }

    /**
     * toString is overridden, so string output differs from name(); valueOf still expects the
     * constant name such as EUA010.
     */
    @Override
    public final String toString() {
        String result = "[EUA" + errorCode + "]";
        // Blank descriptions are left out: EUA030 prints as [EUA030], while EUA025 prints as
        // [EUA025]: EUA is not enabled for the organization.
        if (StringUtils.isNotBlank(description)) {
            result = result + ": " + description;
        }
        return result;
    }
}
