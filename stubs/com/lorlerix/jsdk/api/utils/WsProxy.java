package com.lorlerix.jsdk.api.utils;

/**
 * Stand-in for the maker's SDK (not available): the proxy settings handed to WsApi.
 */
public class WsProxy {

    private final String host;
    private final int port;
    private final String user;
    private final String pass;

    public WsProxy(String host, int port, String user, String pass) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.pass = pass;
    }
}
