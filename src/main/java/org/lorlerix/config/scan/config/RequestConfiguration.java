package org.lorlerix.config.scan.config;

import java.util.Map;

/**
 * Who the inventory belongs to: the organization and user keys, product and project.
 */
public class RequestConfiguration {

    private final String apiKey;
    private final String userKey;
    private final String productName;
    private final String projectName;

    public RequestConfiguration(Map<String, Object> config) {
        apiKey = (String) config.get("apiKey");
        userKey = (String) config.get("userKey");
        productName = (String) config.get("productName");
        projectName = (String) config.get("projectName");
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getProductName() {
        return productName;
    }

    public String getProjectName() {
        return projectName;
    }
}
