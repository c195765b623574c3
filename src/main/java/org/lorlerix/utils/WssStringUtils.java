package org.lorlerix.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * String helpers for include/exclude patterns.
 */
public final class WssStringUtils {

    private WssStringUtils() {
    }

    /**
     * Rewrites each glob pattern of the array, in place, into its regular expression (globToRegex).
     */
    public static void convertGlobToRegex(String[] globs) {
        if (globs == null) {
            return;
        }
        for (int i = 0; i < globs.length; i++) {
            if (globs[i] != null) {
                globs[i] = globToRegex(globs[i]);
            }
        }
    }

    /**
     * The regular expression equivalent to the glob pattern: "**&#47;" matches any number of
     * folders, a final "/**" the folder and everything below it, "**" anything, "*" anything but
     * '/', "?" one character but '/'.
     */
    public static String globToRegex(String glob) {
        StringBuilder regex = new StringBuilder();
        int i = 0;
        while (i < glob.length()) {
            char c = glob.charAt(i);
            if (i + 3 == glob.length() && glob.startsWith("/**", i)) {
                regex.append("(/.*)?");
                break;
            }
            if (glob.startsWith("**/", i)) {
                regex.append("(.*/)?");
                i += 3;
                continue;
            }
            if (glob.startsWith("**", i)) {
                regex.append(".*");
                i += 2;
                continue;
            }
            if (c == '*') {
                regex.append("[^/]*");
            } else if (c == '?') {
                regex.append("[^/]");
            } else if ("\\.[]{}()+-^$|".indexOf(c) >= 0) {
                regex.append('\\').append(c);
            } else {
                regex.append(c);
            }
            i++;
        }
        return regex.toString();
    }

    /**
     * Keeps the values that match at least one include regex (every value when there are no
     * includes) and no exclude regex.
     */
    public static List<String> getMatchingList(List<String> values, List<String> includeRegex, List<String> excludeRegex) {
        List<String> result = new ArrayList<>();
        if (values == null) {
            return result;
        }
        for (String value : values) {
            boolean included = includeRegex == null || includeRegex.isEmpty() || matchesAny(value, includeRegex);
            if (included && (excludeRegex == null || !matchesAny(value, excludeRegex))) {
                result.add(value);
            }
        }
        return result;
    }

    private static boolean matchesAny(String value, List<String> regexes) {
        for (String regex : regexes) {
            if (Pattern.compile(regex).matcher(value).matches()) {
                return true;
            }
        }
        return false;
    }
}
