package org.lorlerix.utils.files;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Random names for temp files and folders.
 */
public final class UniqueNamesGenerator {

    private UniqueNamesGenerator() {
    }

    /**
     * prefix + "_" + 12 random letters and digits + extension, e.g. "cmdOutput_x1Y2z3A4b5C6.log".
     */
    public static String createUniqueName(String prefix, String extension) {
        return prefix + "_" + createUniqueString(12) + extension;
    }

    public static String createUniqueString(int length) {
        return RandomStringUtils.randomAlphanumeric(length);
    }
}
