package com.lorlerix.jsdk.api.utils;

/**
 * Stand-in for the maker's SDK (not available): the proxy settings handed to WsApi, which keeps
 * nothing.
 */
public class WsProxy {

    public WsProxy(String host, int port, String user, String pass) {
    }
}
