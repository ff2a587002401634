// Stand-in for the drama SDK's episode unlock listener: the detail asks the app to unlock a locked
// episode (unlockFlowStart), the app confirms how, an ad unlock is shown by the app (showCustomAd)
// and answered through CustomAdCallback; unlockFlowEnd closes every flow (status null on success).
package com.bytedance.sdk.djx.interfaces.listener;

import com.bytedance.sdk.djx.DJXRewardAdResult;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXDramaUnlockInfo;

import java.util.Map;

public interface IDJXDramaUnlockListener {

    enum UnlockErrorStatus {
        CANCELLED,
        AD_FAILED
    }

    interface UnlockCallback {
        void onConfirm(DJXDramaUnlockInfo info);
    }

    interface CustomAdCallback {
        void onShow(String cpm);

        void onRewardVerify(DJXRewardAdResult result);

        void onError();
    }

    void unlockFlowStart(DJXDrama drama, UnlockCallback callback, Map<String, Object> map);

    void unlockFlowEnd(DJXDrama drama, UnlockErrorStatus errCode, Map<String, Object> map);

    void showCustomAd(DJXDrama drama, CustomAdCallback callback);
}
