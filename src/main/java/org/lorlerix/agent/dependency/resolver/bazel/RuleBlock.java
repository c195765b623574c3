package org.lorlerix.agent.dependency.resolver.bazel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One rule of the output of "bazel query --output build": the rule's kind, such as
 * "go_repository", and its attributes. A string attribute holds one value, a list of strings holds
 * its items; any other value (True, a number) is kept as written.
 */
public class RuleBlock {

    private final String ruleType;
    private final Map<String, List<String>> attributes = new HashMap<>();

    public RuleBlock(String ruleType) {
        this.ruleType = ruleType;
    }

    public String getRuleType() {
        return ruleType;
    }

    void addAttribute(String name, List<String> values) {
        attributes.put(name, values);
    }

    /**
     * The first value of the attribute, or null when the rule does not set it.
     */
    public String getAttribute(String name) {
        List<String> values = getAttributeValues(name);
        return values.isEmpty() ? null : values.get(0);
    }

    public List<String> getAttributeValues(String name) {
        return attributes.getOrDefault(name, Collections.emptyList());
    }
}
