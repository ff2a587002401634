// Stand-in for the drama SDK's player view (DJXPlayerView) inside the detail fragment: start,
// pause and mute act on the detail widget's playback.
package com.bytedance.sdk.djx;

import android.content.Context;
import android.widget.FrameLayout;

public class DJXPlayerView extends FrameLayout {
    private final DJXWidget widget;

    DJXPlayerView(Context context, DJXWidget widget) {
        super(context);
        this.widget = widget;
    }

    public void start() {
        widget.playerStart();
    }

    public void pause() {
        widget.playerPause();
    }

    public void setMute(boolean mute) {
        widget.playerMute(mute);
    }
}
