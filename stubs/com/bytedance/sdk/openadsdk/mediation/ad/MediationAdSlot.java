// Stand-in for the ad SDK's mediation slot options: keeps whether the ad page may show its close
// control while the video plays.
package com.bytedance.sdk.openadsdk.mediation.ad;

public final class MediationAdSlot {
    private final boolean allowShowCloseBtn;

    private MediationAdSlot(Builder b) {
        allowShowCloseBtn = b.allowShowCloseBtn;
    }

    public boolean isAllowShowCloseBtn() {
        return allowShowCloseBtn;
    }

    public static final class Builder {
        private boolean allowShowCloseBtn;

        public Builder setAllowShowCloseBtn(boolean allow) {
            allowShowCloseBtn = allow;
            return this;
        }

        public MediationAdSlot build() {
            return new MediationAdSlot(this);
        }
    }
}
