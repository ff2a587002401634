// Stand-in for the drama SDK's detail widget parameters: drama id, starting episode (1-based),
// detail configuration and where the user came from.
package com.bytedance.sdk.djx.params;

import com.bytedance.sdk.djx.model.DJXDramaDetailConfig;

public final class DJXWidgetDramaDetailParams {

    public enum DJXDramaEnterFrom {
        DRAMA_CARD
    }

    private final long dramaId;
    private final int index;
    private final DJXDramaDetailConfig config;
    private DJXDramaEnterFrom enterFrom;

    private DJXWidgetDramaDetailParams(long dramaId, int index, DJXDramaDetailConfig config) {
        this.dramaId = dramaId;
        this.index = index;
        this.config = config;
    }

    public static DJXWidgetDramaDetailParams obtain(long dramaId, int index, DJXDramaDetailConfig config) {
        return new DJXWidgetDramaDetailParams(dramaId, index, config);
    }

    public DJXWidgetDramaDetailParams from(DJXDramaEnterFrom from) {
        this.enterFrom = from;
        return this;
    }

    public long getDramaId() {
        return dramaId;
    }

    public int getIndex() {
        return index;
    }

    public DJXDramaDetailConfig getConfig() {
        return config;
    }
}
