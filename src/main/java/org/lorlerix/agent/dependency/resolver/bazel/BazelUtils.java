package org.lorlerix.agent.dependency.resolver.bazel;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the output of "bazel query //external:all --output build", where every rule is printed as
 * <pre>
 * # /path/WORKSPACE:10:14
 * go_repository(
 *   name = "com_github_pkg_errors",
 *   importpath = "github.com/pkg/errors",
 *   tags = ["a", "b"],
 * )
 * </pre>
 */
public class BazelUtils {

    private static final Pattern RULE_START = Pattern.compile("^([A-Za-z_][\\w.]*)\\($");
    private static final Pattern ATTRIBUTE = Pattern.compile("^\\s+(\\w+) = (.*?),?$");
    private static final Pattern STRING_LITERAL = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final String RULE_END = ")";

    private BazelUtils() {
    }

    public static List<RuleBlock> bazelRuleBlocksParser(List<String> lines) {
        List<RuleBlock> blocks = new LinkedList<>();
        RuleBlock current = null;
        for (String line : lines) {
            Matcher start = RULE_START.matcher(line);
            if (start.matches()) {
                current = new RuleBlock(start.group(1));
                blocks.add(current);
            } else if (line.equals(RULE_END)) {
                current = null;
            } else if (current != null) {
                Matcher attribute = ATTRIBUTE.matcher(line);
                if (attribute.matches()) {
                    current.addAttribute(attribute.group(1), parseValues(attribute.group(2)));
                }
            }
        }
        return blocks;
    }

    private static List<String> parseValues(String value) {
        List<String> values = new LinkedList<>();
        Matcher literal = STRING_LITERAL.matcher(value);
        while (literal.find()) {
            values.add(literal.group(1).replaceAll("\\\\(.)", "$1"));
        }
        if (values.isEmpty() && !value.startsWith("[")) {
            values.add(value.trim());
        }
        return values;
    }
}
