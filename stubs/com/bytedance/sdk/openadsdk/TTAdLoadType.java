// Stand-in for the ad SDK's load type: LOAD = an ad wanted now, PRELOAD = fetched ahead for later.
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType {
    LOAD,
    PRELOAD
}
