package org.lorlerix.utils.net;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.apache.commons.lang3.StringUtils;

/**
 * The HTTP proxy settings (proxy.host, proxy.port, proxy.user, proxy.pass); any part may be null.
 */
public class WssProxy {

    private final String proxyHost;
    private final String proxyPort;
    private final String proxyUser;
    private final String proxyPass;

    public WssProxy(String proxyHost, String proxyPort, String proxyUser, String proxyPass) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPass = proxyPass;
    }

    /**
     * @return the HTTP proxy, or null when the host is blank or the port isn't a number above 0
     */
    public Proxy getProxy() {
        int port = getProxyPortInt();
        if (StringUtils.isBlank(proxyHost) || port <= 0) {
            return null;
        }
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, port));
    }

    public String getProxyHost() {
        return proxyHost;
    }

    /**
     * @return the port, or 0 when it is not set or not a number
     */
    public int getProxyPortInt() {
        try {
            return proxyPort == null ? 0 : Integer.parseInt(proxyPort.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPass() {
        return proxyPass;
    }
}
