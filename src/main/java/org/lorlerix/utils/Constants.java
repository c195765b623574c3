package org.lorlerix.utils;

/**
 * Constants shared by the scanners and resolvers.
 */
public final class Constants {

    /**
     * Exclude pattern for every file inside a node_modules folder, at any depth.
     */
    public static final String NODE_MODULES_PATTERN = "**/node_modules/**";

    private Constants() {
    }
}
