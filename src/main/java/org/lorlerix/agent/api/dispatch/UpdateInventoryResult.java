package org.lorlerix.agent.api.dispatch;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The service's answer to an inventory update: the id it gave each project, by project name.
 */
public class UpdateInventoryResult implements Serializable {

    private Map<String, String> projectNamesToIds = new HashMap<>();

    public UpdateInventoryResult() {
    }

    public UpdateInventoryResult(Map<String, String> projectNamesToIds) {
        this.projectNamesToIds = projectNamesToIds;
    }

    public Map<String, String> getProjectNamesToIds() {
        return projectNamesToIds;
    }
}
