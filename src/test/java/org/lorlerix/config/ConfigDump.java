package org.lorlerix.config;

import java.util.Arrays;
import java.util.Map;

/**
 * Test helper run in a child JVM (so that it can be given environment variables): builds the
 * configuration from its arguments and prints the settings the test asks for.
 */
public class ConfigDump {

    public static void main(String[] args) {
        FSAConfigurationManager config = new FSAConfigurationManager(args);
        Map<String, Object> props = config.getPropertiesMap();
        for (String key : new String[]{"apiKey", "projectName", "productName", "userKey", "commandTimeout", "includes", "cmd.d.scan.target"}) {
            Object value = props.get(key);
            System.out.println(key + "=" + (value instanceof String[] ? Arrays.toString((String[]) value) : value)
                    + " (" + (value == null ? null : value.getClass().getSimpleName()) + ")");
        }
        System.out.println("errors=" + config.getErrors());
    }
}
