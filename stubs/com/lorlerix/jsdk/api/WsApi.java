package com.lorlerix.jsdk.api;

import java.util.Map;

import com.lorlerix.jsdk.api.utils.WsProxy;

/**
 * Stand-in for the maker's SDK REST client (not available). The configuration manager builds one
 * from the settings and never calls it or reads what it was given, so it keeps nothing.
 */
public class WsApi {

    public static class Builder {

        public static Builder create() {
            return new Builder();
        }

        public Builder setBaseUrl(String baseUrl) {
            return this;
        }

        public Builder setOrgToken(String orgToken) {
            return this;
        }

        public Builder setUserKey(String userKey) {
            return this;
        }

        public Builder setProxy(WsProxy proxy) {
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            return this;
        }

        public WsApi build() {
            return new WsApi();
        }
    }
}
