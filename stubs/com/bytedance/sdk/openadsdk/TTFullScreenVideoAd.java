// Stand-in for the ad SDK's full-screen video ad: once shown on the stand-in's full-screen page,
// tells its listener what the page did: onAdShow; onVideoComplete at the end; onSkippedVideo when
// left early; then onAdClose. An ad plays once.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public final class TTFullScreenVideoAd {

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdClose();

        void onAdVideoBarClick();

        void onVideoComplete();

        void onSkippedVideo();
    }

    /** Length of a full-screen video. */
    static final long VIDEO_LENGTH_MS = 15_000L;

    private final AdSlot slot;
    private volatile FullScreenVideoAdInteractionListener listener;
    private boolean showCalled;

    TTFullScreenVideoAd(AdSlot slot) {
        this.slot = slot;
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener l) {
        listener = l;
    }

    /**
     * This stub plays a fixed 15 s and never fires onAdVideoBarClick, unlike the real SDK, which
     * follows the video's length and reports taps on the ad.
     */
    public void showFullScreenVideoAd(Activity activity) {
        if (showCalled) return;
        showCalled = true;
        AdPageActivity.open(activity, FullScreenVideoActivity.class, new AdPageActivity.Session() {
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
                FullScreenVideoAdInteractionListener l = listener;
                if (l != null) l.onAdShow();
            }

            @Override
            public void completed() {
                FullScreenVideoAdInteractionListener l = listener;
                if (l != null) l.onVideoComplete();
            }

            @Override
            public void skipped() {
                FullScreenVideoAdInteractionListener l = listener;
                if (l != null) l.onSkippedVideo();
            }

            @Override
            public void closed() {
                FullScreenVideoAdInteractionListener l = listener;
                if (l != null) l.onAdClose();
            }
        });
    }
}
