// Stand-in for the analytics SDK's InitConfig: the app id and channel AppLog is started with.
package com.bytedance.applog;

public class InitConfig {
    private final String appId;
    private final String channel;

    public InitConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public String getAppId() { return appId; }

    public String getChannel() { return channel; }
}
