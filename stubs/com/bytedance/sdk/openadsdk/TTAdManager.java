// Stand-in for the ad SDK's manager: createAdNative(context) gives a loader that answers on the
// main looper after a short latency (the ad's data, then its cached media: the callback with the
// ad first, then the one without), or with an error when the SDK has not started, the slot has
// no code id, or a test asked the next load to fail.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class TTAdManager {

    /** Time to the ad's data, then to its media being cached. */
    static final long LOAD_LATENCY_MS = 300L;
    static final long CACHE_LATENCY_MS = 200L;

    TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new Loader();
    }

    private static final class Loader implements TTAdNative {
        private final Handler main = new Handler(Looper.getMainLooper());

        /** Null when the slot can be served, else {code, msg}. */
        private Object[] refusal(AdSlot slot) {
            Object[] forced = TTAdSdk.takeNextError();
            if (!TTAdSdk.isSdkReady()) return new Object[]{TTAdSdk.ERROR_NOT_READY, "sdk not started"};
            if (slot == null || slot.getCodeId() == null || slot.getCodeId().isEmpty()) {
                return new Object[]{TTAdSdk.ERROR_NO_CODE_ID, "no code id"};
            }
            return forced;
        }

        @Override
        public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
            Object[] err = refusal(slot);
            // In this stub the ad is made locally and answers after a fixed delay (300 ms, then
            // 200 ms more for the cached callbacks) unless a test set one, unlike the real SDK,
            // whose answer waits on its network request.
            long delay = TTAdSdk.takeNextLoadDelayMs(LOAD_LATENCY_MS);
            if (err != null) {
                main.postDelayed(() -> listener.onError((Integer) err[0], (String) err[1]), delay);
                return;
            }
            TTRewardVideoAd ad = new TTRewardVideoAd(slot, TTAdSdk.takeNextAdType());
            main.postDelayed(() -> listener.onRewardVideoAdLoad(ad), delay);
            main.postDelayed(() -> {
                listener.onRewardVideoCached(ad);
                listener.onRewardVideoCached();
            }, delay + CACHE_LATENCY_MS);
        }

        @Override
        public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener listener) {
            Object[] err = refusal(slot);
            long delay = TTAdSdk.takeNextLoadDelayMs(LOAD_LATENCY_MS);
            if (err != null) {
                main.postDelayed(() -> listener.onError((Integer) err[0], (String) err[1]), delay);
                return;
            }
            TTFullScreenVideoAd ad = new TTFullScreenVideoAd(slot);
            main.postDelayed(() -> listener.onFullScreenVideoAdLoad(ad), delay);
            main.postDelayed(() -> {
                listener.onFullScreenVideoCached(ad);
                listener.onFullScreenVideoCached();
            }, delay + CACHE_LATENCY_MS);
        }
    }
}
