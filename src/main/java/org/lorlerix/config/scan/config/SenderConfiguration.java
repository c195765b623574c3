package org.lorlerix.config.scan.config;

import java.util.Map;

import org.lorlerix.utils.net.WssProxy;

/**
 * Where and how the inventory is sent: the service URL and the proxy.
 */
public class SenderConfiguration {

    private final String serviceUrl;
    private final WssProxy proxy;

    public SenderConfiguration(Map<String, Object> config) {
        serviceUrl = (String) config.get("wss.url");
        proxy = (WssProxy) config.get("proxyConfig");
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public WssProxy getProxy() {
        return proxy;
    }
}
