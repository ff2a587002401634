// Stand-in for the drama SDK's reward ad result: whether the app verified the reward, and its extra data.
package com.bytedance.sdk.djx;

import java.util.Map;

public final class DJXRewardAdResult {
    private final boolean verify;
    private final Map<String, Object> extraData;

    public DJXRewardAdResult(boolean verify, Map<String, Object> extraData) {
        this.verify = verify;
        this.extraData = extraData;
    }

    public boolean isVerify() {
        return verify;
    }

    public Map<String, Object> getExtraData() {
        return extraData;
    }
}
