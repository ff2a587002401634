// Stand-in for the ad SDK's init configuration: the app id and debug switch given to TTAdSdk.init.
package com.bytedance.sdk.openadsdk;

public final class TTAdConfig {
    private final String appId;
    private final boolean debug;

    private TTAdConfig(Builder b) {
        appId = b.appId;
        debug = b.debug;
    }

    public String getAppId() {
        return appId;
    }

    public boolean isDebug() {
        return debug;
    }

    public static final class Builder {
        private String appId;
        private boolean debug;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig(this);
        }
    }
}
