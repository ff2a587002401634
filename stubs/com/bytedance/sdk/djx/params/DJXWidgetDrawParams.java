// Stand-in for the drama SDK's draw (feed) widget parameters: keeps the feed settings the app sets.
package com.bytedance.sdk.djx.params;

import android.view.View;

public final class DJXWidgetDrawParams {
    /**
     * Every feed setting here is only stored and never read, so it changes nothing in this stub.
     * In the SDK these settings shape the draw feed's ads, content, channel and buttons.
     */
    private int adOffset;
    private int drawContentType;
    private int drawChannelType;
    private boolean hideClose;
    private View.OnClickListener closeListener;
    private boolean hideChannelName;
    private boolean hideLikeButton;
    private boolean hideFavorButton;
    private boolean hideDramaInfo;
    private boolean hideDramaEnter;
    private int bottomOffset;

    private DJXWidgetDrawParams() {}

    public static DJXWidgetDrawParams obtain() {
        return new DJXWidgetDrawParams();
    }

    public DJXWidgetDrawParams adOffset(int offset) {
        this.adOffset = offset;
        return this;
    }

    public DJXWidgetDrawParams drawContentType(int type) {
        this.drawContentType = type;
        return this;
    }

    public DJXWidgetDrawParams drawChannelType(int type) {
        this.drawChannelType = type;
        return this;
    }

    public DJXWidgetDrawParams hideClose(boolean hide, View.OnClickListener listener) {
        this.hideClose = hide;
        this.closeListener = listener;
        return this;
    }

    public DJXWidgetDrawParams hideChannelName(boolean hide) {
        this.hideChannelName = hide;
        return this;
    }

    public DJXWidgetDrawParams hideLikeButton(boolean hide) {
        this.hideLikeButton = hide;
        return this;
    }

    public DJXWidgetDrawParams hideFavorButton(boolean hide) {
        this.hideFavorButton = hide;
        return this;
    }

    public DJXWidgetDrawParams hideDramaInfo(boolean hide) {
        this.hideDramaInfo = hide;
        return this;
    }

    public DJXWidgetDrawParams hideDramaEnter(boolean hide) {
        this.hideDramaEnter = hide;
        return this;
    }

    public DJXWidgetDrawParams bottomOffset(int offset) {
        this.bottomOffset = offset;
        return this;
    }
}
