package org.lorlerix.agent.api.dispatch;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.lorlerix.agent.api.model.VulnerabilityInfo;

/**
 * The service's answer to a vulnerability check: the vulnerabilities found, keyed by the sha1
 * (or other hash) of the library they were found in.
 */
public class CheckVulnerabilitiesResult implements Serializable {

    private Map<String, Collection<VulnerabilityInfo>> sha1ToVulnerabilitiesMap;

    public CheckVulnerabilitiesResult() {
        this(new HashMap<>());
    }

    public CheckVulnerabilitiesResult(Map<String, Collection<VulnerabilityInfo>> sha1ToVulnerabilitiesMap) {
        this.sha1ToVulnerabilitiesMap = sha1ToVulnerabilitiesMap;
    }

    public Map<String, Collection<VulnerabilityInfo>> getSha1ToVulnerabilitiesMap() {
        return sha1ToVulnerabilitiesMap;
    }
}
