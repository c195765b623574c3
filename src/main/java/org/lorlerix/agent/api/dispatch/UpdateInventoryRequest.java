package org.lorlerix.agent.api.dispatch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import org.lorlerix.agent.api.model.AgentProjectInfo;

/**
 * An inventory update as it is sent to the service; built without sending it for offline use.
 */
public class UpdateInventoryRequest implements Serializable {

    private String orgToken;
    private String userKey;
    private String requesterEmail;
    private String product;
    private String productVersion;
    private long timeStamp;
    private Collection<AgentProjectInfo> projects = new ArrayList<>();

    public UpdateInventoryRequest(String orgToken, String userKey, String requesterEmail, String product,
                                  String productVersion, Collection<AgentProjectInfo> projects) {
        this.orgToken = orgToken;
        this.userKey = userKey;
        this.requesterEmail = requesterEmail;
        this.product = product;
        this.productVersion = productVersion;
        this.projects = projects;
        this.timeStamp = System.currentTimeMillis();
    }

    public String getOrgToken() {
        return orgToken;
    }

    public String getProduct() {
        return product;
    }

    public Collection<AgentProjectInfo> getProjects() {
        return projects;
    }
}
