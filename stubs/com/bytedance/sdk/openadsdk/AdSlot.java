// Stand-in for the ad SDK's ad request: the slot code id, the accepted sizes, the orientation, the
// load type and the mediation options, kept as given.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

public final class AdSlot {
    private final String codeId;
    /**
     * The accepted sizes are kept but nothing in this stub reads them, whereas the real SDK sends
     * them with the ad request to get an ad that fits.
     */
    private final float expressWidthDp;
    private final float expressHeightDp;
    private final int imageWidthPx;
    private final int imageHeightPx;
    private final int orientation;
    private final TTAdLoadType adLoadType;
    private final MediationAdSlot mediationAdSlot;

    private AdSlot(Builder b) {
        codeId = b.codeId;
        expressWidthDp = b.expressWidthDp;
        expressHeightDp = b.expressHeightDp;
        imageWidthPx = b.imageWidthPx;
        imageHeightPx = b.imageHeightPx;
        orientation = b.orientation;
        adLoadType = b.adLoadType;
        mediationAdSlot = b.mediationAdSlot;
    }

    public String getCodeId() {
        return codeId;
    }

    public int getOrientation() {
        return orientation;
    }

    public MediationAdSlot getMediationAdSlot() {
        return mediationAdSlot;
    }

    public static final class Builder {
        private String codeId;
        private float expressWidthDp;
        private float expressHeightDp;
        private int imageWidthPx;
        private int imageHeightPx;
        private int orientation;
        private TTAdLoadType adLoadType = TTAdLoadType.LOAD;
        private MediationAdSlot mediationAdSlot;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setExpressViewAcceptedSize(float widthDp, float heightDp) {
            expressWidthDp = widthDp;
            expressHeightDp = heightDp;
            return this;
        }

        public Builder setImageAcceptedSize(int widthPx, int heightPx) {
            imageWidthPx = widthPx;
            imageHeightPx = heightPx;
            return this;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setAdLoadType(TTAdLoadType type) {
            adLoadType = type;
            return this;
        }

        public Builder setMediationAdSlot(MediationAdSlot slot) {
            mediationAdSlot = slot;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
