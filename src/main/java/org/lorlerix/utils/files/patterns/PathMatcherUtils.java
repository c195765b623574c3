package org.lorlerix.utils.files.patterns;

import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;

import org.lorlerix.utils.WssStringUtils;

/**
 * Ant-style include/exclude patterns as java.nio PathMatchers. Ant patterns: "**&#47;" is any
 * number of folders (also none), "*" any name part, "?" one character; a pattern ending in '/'
 * covers everything below. A pattern starting with "regex:" is a Java regex already.
 */
public final class PathMatcherUtils {

    public static final String REGEX_PREFIX = "regex:";

    private PathMatcherUtils() {
    }

    /**
     * @return the "regex:" pattern for the ant pattern, case-insensitive unless caseSensitive
     */
    public static String convertAntToPattern(String antPattern, boolean caseSensitive) {
        String regex;
        if (antPattern.startsWith(REGEX_PREFIX)) {
            regex = antPattern.substring(REGEX_PREFIX.length());
        } else {
            String ant = antPattern.replace('\\', '/');
            if (ant.endsWith("/")) {
                ant = ant + "**";
            }
            regex = WssStringUtils.globToRegex(ant);
        }
        return REGEX_PREFIX + (caseSensitive ? "" : "(?i)") + regex;
    }

    public static PathMatcher getPathMatcher(String pattern) {
        return FileSystems.getDefault().getPathMatcher(pattern);
    }
}
