package com.lorlerix.jsdk.api;

import java.util.Collections;
import java.util.Map;

import com.lorlerix.jsdk.api.utils.WsProxy;

/**
 * Stand-in for the maker's SDK REST client (not available). The configuration manager builds one
 * from the settings and never calls it, so it only holds what the builder was given.
 */
public class WsApi {

    private final String baseUrl;
    private final String orgToken;
    private final String userKey;
    private final WsProxy proxy;
    private final Map<String, String> headers;

    private WsApi(Builder builder) {
        this.baseUrl = builder.baseUrl;
        this.orgToken = builder.orgToken;
        this.userKey = builder.userKey;
        this.proxy = builder.proxy;
        this.headers = builder.headers == null ? Collections.emptyMap() : builder.headers;
    }

    public static class Builder {

        private String baseUrl;
        private String orgToken;
        private String userKey;
        private WsProxy proxy;
        private Map<String, String> headers;

        public static Builder create() {
            return new Builder();
        }

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder setOrgToken(String orgToken) {
            this.orgToken = orgToken;
            return this;
        }

        public Builder setUserKey(String userKey) {
            this.userKey = userKey;
            return this;
        }

        public Builder setProxy(WsProxy proxy) {
            this.proxy = proxy;
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public WsApi build() {
            return new WsApi(this);
        }
    }
}
