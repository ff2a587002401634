// Stand-in for the ad SDK's reward video ad: reports its rewardVideoAdType and, once shown on the
// stand-in's reward page, tells its listener what the page did: onAdShow; at the end
// onVideoComplete, onRewardArrived(true) and onRewardVerify(true); left early onSkippedVideo; then
// onAdClose. An ad plays once.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

public final class TTRewardVideoAd {

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extra);

        void onSkippedVideo();
    }

    /** Length of a reward video. */
    static final long VIDEO_LENGTH_MS = 40_000L;

    private final AdSlot slot;
    private final int type;
    private volatile RewardAdInteractionListener listener;
    private boolean showCalled;

    TTRewardVideoAd(AdSlot slot, int type) {
        this.slot = slot;
        this.type = type;
    }

    public int getRewardVideoAdType() {
        return type;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener l) {
        listener = l;
    }

    /**
     * This stub plays a fixed 40 s and never fires onVideoError or onAdVideoBarClick, unlike the
     * real SDK, which follows the video and reports play errors and ad taps.
     */
    public void showRewardVideoAd(Activity activity) {
        if (showCalled) return;
        showCalled = true;
        AdPageActivity.open(activity, RewardVideoActivity.class, new AdPageActivity.Session() {
            @Override
            public AdSlot slot() {
                return slot;
            }

            @Override
            public long lengthMs() {
                return VIDEO_LENGTH_MS;
            }

            @Override
            public void shown() {
                RewardAdInteractionListener l = listener;
                if (l != null) l.onAdShow();
            }

            @Override
            public void completed() {
                RewardAdInteractionListener l = listener;
                if (l == null) return;
                l.onVideoComplete();
                Bundle extra = new Bundle();
                extra.putString("code_id", slot.getCodeId());
                // The reward is always valid here, with amount 0 and an empty name, where the real
                // SDK reports the reward set up for the slot.
                l.onRewardArrived(true, 0, extra);
                l.onRewardVerify(true, 0, "", 0, "");
            }

            @Override
            public void skipped() {
                RewardAdInteractionListener l = listener;
                if (l != null) l.onSkippedVideo();
            }

            @Override
            public void closed() {
                RewardAdInteractionListener l = listener;
                if (l != null) l.onAdClose();
            }
        });
    }
}
