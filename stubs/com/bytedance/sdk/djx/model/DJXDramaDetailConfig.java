// Stand-in for the drama SDK's detail configuration: the unlock mode, the free episode count, the
// unlock listener, the playback listener and the display switches the app sets.
package com.bytedance.sdk.djx.model;

import android.view.View;

import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener;

public final class DJXDramaDetailConfig {
    private final DJXDramaUnlockAdMode adMode;
    private final int freeSet;
    private final IDJXDramaUnlockListener unlockListener;
    private IDJXDramaListener dramaListener;
    /**
     * hideBack, the other display switches, the back listener and the bottom offset are only
     * stored in this stub. Nothing reads them, so they change nothing here. In the SDK they shape
     * the detail page.
     */
    private boolean hideBack;
    private View.OnClickListener backListener;
    private boolean hideTopInfo;
    private boolean hideBottomInfo;
    private boolean hideMore;
    private boolean hideCellularToast;
    private boolean hideRewardDialog;
    private boolean hideLikeButton;
    private boolean hideFavorButton;
    private int bottomOffset;
    private boolean infiniteScroll;

    private DJXDramaDetailConfig(DJXDramaUnlockAdMode adMode, int freeSet, IDJXDramaUnlockListener unlockListener) {
        this.adMode = adMode;
        this.freeSet = freeSet;
        this.unlockListener = unlockListener;
    }

    public static DJXDramaDetailConfig obtain(DJXDramaUnlockAdMode adMode, int freeSet,
                                              IDJXDramaUnlockListener unlockListener) {
        return new DJXDramaDetailConfig(adMode, freeSet, unlockListener);
    }

    public DJXDramaDetailConfig listener(IDJXDramaListener listener) {
        this.dramaListener = listener;
        return this;
    }

    public DJXDramaDetailConfig hideBack(boolean hide, View.OnClickListener listener) {
        this.hideBack = hide;
        this.backListener = listener;
        return this;
    }

    public DJXDramaDetailConfig hideTopInfo(boolean hide) {
        this.hideTopInfo = hide;
        return this;
    }

    public DJXDramaDetailConfig hideBottomInfo(boolean hide) {
        this.hideBottomInfo = hide;
        return this;
    }

    public DJXDramaDetailConfig hideMore(boolean hide) {
        this.hideMore = hide;
        return this;
    }

    public DJXDramaDetailConfig hideCellularToast(boolean hide) {
        this.hideCellularToast = hide;
        return this;
    }

    public DJXDramaDetailConfig hideRewardDialog(boolean hide) {
        this.hideRewardDialog = hide;
        return this;
    }

    public DJXDramaDetailConfig hideLikeButton(boolean hide) {
        this.hideLikeButton = hide;
        return this;
    }

    public DJXDramaDetailConfig hideFavorButton(boolean hide) {
        this.hideFavorButton = hide;
        return this;
    }

    public DJXDramaDetailConfig setBottomOffset(int offset) {
        this.bottomOffset = offset;
        return this;
    }

    public DJXDramaDetailConfig infiniteScrollEnabled(boolean enabled) {
        this.infiniteScroll = enabled;
        return this;
    }

    public DJXDramaUnlockAdMode getAdMode() {
        return adMode;
    }

    public int getFreeSet() {
        return freeSet;
    }

    public IDJXDramaUnlockListener getUnlockListener() {
        return unlockListener;
    }

    public IDJXDramaListener getDramaListener() {
        return dramaListener;
    }
}
